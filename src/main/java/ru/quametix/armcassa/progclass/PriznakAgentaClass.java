/*
 * Agent-kind codes in two forms: sequential values 0 to 7, and _FFD_CODE values in which each
 * nonzero kind owns one bit, so several can be combined in one int with OR.
 */
package ru.quametix.armcassa.progclass;

public class PriznakAgentaClass {
    public static final int NOT_AGENT = 0;
    public static final int BANK_PLAT_AGENT = 1;
    public static final int BANK_PLAT_SUB_AGENT = 2;
    public static final int PLAT_AGENT = 3;
    public static final int PLAT_SUB_AGENT = 4;
    public static final int POVERENN_AGENT = 5;
    public static final int COMISSIONER = 6;
    public static final int INOY_AGENT = 7;
    /**
     * Each sequential value k above 0 pairs with 1 << (k - 1); for example, PLAT_AGENT 3 pairs
     * with 4.
     */
    public static final int NOT_AGENT_FFD_CODE = 0;
    public static final int BANK_PLAT_AGENT_FFD_CODE = 1;
    public static final int BANK_PLAT_SUB_AGENT_FFD_CODE = 2;
    public static final int PLAT_AGENT_FFD_CODE = 4;
    public static final int PLAT_SUB_AGENT_FFD_CODE = 8;
    public static final int POVERENN_AGENT_FFD_CODE = 16;
    public static final int COMISSIONER_FFD_CODE =  32;
    public static final int INOY_AGENT_FFD_CODE = 64;

}
