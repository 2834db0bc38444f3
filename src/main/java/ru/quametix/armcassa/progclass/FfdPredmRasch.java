/*
 * Eighteen int constants valued 1 through 18, each equal to the number after PR in its name, so
 * code can store and compare these codes by name instead of by bare number.
 */
package ru.quametix.armcassa.progclass;

public class FfdPredmRasch
{
    /**
     * The values run without gaps from PR1TOVAR at 1 to PR18KURORT_SBOR at 18, so a code read as
     * an int can be range-checked against these two ends.
     */
    public static final int PR1TOVAR                       = 1;
    public static final int PR2POD_AKSIZ_TOVAR             = 2;
    public static final int PR3RABOTA                      = 3;
    public static final int PR4USLUGA                      = 4;
    public static final int PR5PRIEM_STAVOK_AZ_IGR         = 5;
    public static final int PR6VYPLATA_DENEG_AZ_IGR        = 6;
    public static final int PR7PRIEM_DEN_SR_REAL_BIL_ST    = 7;
    public static final int PR8VYPL_DEN_VYIGR_LOT          = 8;
    public static final int PR9PRED_PRAV_INT_DEY           = 9;
    public static final int PR10AV_ZAD_PR_KR_PENI_SHTRAF_BON = 10;
    public static final int PR11PLAT_AGENT_SUB_AGENT_KOMISS_POVER = 11;
    public static final int PR12_SOSTAVNOY                 = 12;
    public static final int PR13_INOY                      = 13;
    public static final int PR14PER_IMUSCH_PRAV            = 14;
    public static final int PR15VNEREAL_DOHOD              = 15;
    public static final int PR16STRAH_VZNOSY               = 16;
    public static final int PR17TORG_SBOR                  = 17;
    public static final int PR18KURORT_SBOR                = 18;
}
