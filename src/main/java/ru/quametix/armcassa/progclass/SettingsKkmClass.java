/*
 * Holds a set of public string constants, each equal to its own field name, so callers can name a
 * setting key through a constant instead of repeating the literal text.
 */
package ru.quametix.armcassa.progclass;

/**
 * There is no state and there are no methods; KlisheStr1 to KlisheStr5 form a numbered series of
 * five keys.
 */
public class SettingsKkmClass {
    // class for each settings PARAMS
    public static final String PredmRaschDef = "PredmRaschDef";
    public static final String SposobRaschDef = "SposobRaschDef";
    public static final String SnoKkmDef = "SnoKkmDef";
    public static final String KkmDiscAfterWait = "KkmDiscAfterWait";
    public static final String PrAgentaKkmDef = "PrAgentaKkmDef";
    public static final String KlisheStr1 = "KlisheStr1";
    public static final String KlisheStr2 = "KlisheStr2";
    public static final String KlisheStr3 = "KlisheStr3";
    public static final String KlisheStr4 = "KlisheStr4";
    public static final String KlisheStr5 = "KlisheStr5";
    public static final String SubModelKkm = "SubModelKkm";
    public static final String NumSimvStrKkm = "NumSimvStrKkm";
    public static final String KkmLog = "KkmLog";
    public static final String ExpKkmLog = "ExpKkmLog";
}
