/*
 * Eleven named int codes. The values are not contiguous: 1 to 7, then 11, 21, 31 and 41, so they
 * cannot serve as array indexes or be range-checked as one block.
 */
package ru.quametix.armcassa.progclass;

public class FnTypeDocs
{
    public static final int REPREGISTRATION        = 1;
    public static final int REPOTKRSM              = 2;
    public static final int CASSCHECK              = 3;
    public static final int BSO                    = 4;
    public static final int REPCLOSESM             = 5;
    public static final int REPZAKRFN              = 6;
    public static final int PODTVOPER              = 7;
    public static final int CHCORRECTION           = 31;
    public static final int BSOORRECTION           = 41;
    public static final int REPSOSTRASCH           = 21;
    public static final int REPIZMPARREG           = 11;

}
