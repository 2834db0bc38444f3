/*
 * Seven int constants valued 1 through 7, each matching the number after SR in its name, so code
 * can refer to these codes by name.
 */
package ru.quametix.armcassa.progclass;

public class FfdSposobRasch
{
    public static final int SR1POLN_PR_OPLATA          = 1;
    public static final int SR2CHAST_PR_OPLATA         = 2;
    public static final int SR3AVANS                   = 3;
    public static final int SR4POLNOPLATA              = 4;
    public static final int SR5CHAST_OPL_S_POSL_CREDIT = 5;
    public static final int SR6CREDIT_POSTOPLATA       = 6;
    public static final int SR7OPLATA_CREDITA          = 7;

}
