package ru.quametix.armcassa.progclass;

/**
 * Tax system codes, contiguous from 0 (OSN) to 5 (PATENT). They are plain ints, so nothing here
 * checks that a code lies in this range.
 */
public class SistNalOblCodes {
    public static final int OSN = 0; // Общая система налогообложения    - general tax system
    public static final int USN_DOHOD = 1; // Упрощённая СН (доходы)                   - simplified tax system
    public static final int USN_DOH_RASH = 2; // Упрощённая СН (доходы минус расходы)    - simplified tax system
    public static final int ENVD = 3; // Единый налог на вмененный доход              - single tax on imputed income
    public static final int ED_SELHOZ = 4; // Единый сельскохозяйственный налог     - single agricultural tax
    public static final int PATENT = 5; // Патентная СН                                 - patent tax system
}
