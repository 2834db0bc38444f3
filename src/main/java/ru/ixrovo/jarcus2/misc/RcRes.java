/*
 * Maps numeric result codes to a content value and a success flag. The codes are sparse, in runs
 * such as 0 to 9, 50 to 100, 200 to 209 and 900 to 912. find turns a raw integer into its constant
 * by scanning all constants. toString shows the content rather than the constant name, and isGood
 * tells success apart from failure for each code.
 */
package ru.ixrovo.jarcus2.misc;

/**
 * find matches on the code field, not the ordinal, so the order of the constants does not affect
 * lookups.
 */
public enum RcRes {
    /**
     * Codes 0 to 9 are all flagged good. Above them, every code is flagged not good except 880 and
     * 881.
     */
    CODE_000(0, RcResContent.CONTENT_CODE_000, true),
    CODE_001(1, RcResContent.CONTENT_CODE_001, true),
    CODE_002(2, RcResContent.CONTENT_CODE_002, true),
    CODE_003(3, RcResContent.CONTENT_CODE_003, true),
    CODE_004(4, RcResContent.CONTENT_CODE_004, true),
    CODE_005(5, RcResContent.CONTENT_CODE_005, true),
    CODE_006(6, RcResContent.CONTENT_CODE_006, true),
    CODE_007(7, RcResContent.CONTENT_CODE_007, true),
    CODE_008(8, RcResContent.CONTENT_CODE_008, true),
    CODE_009(9, RcResContent.CONTENT_CODE_009, true),
    /**
     * Codes 50 to 100 run without gaps, with one constant for each value.
     */
    CODE_050(50, RcResContent.CONTENT_CODE_050, false),
    CODE_051(51, RcResContent.CONTENT_CODE_051, false),
    CODE_052(52, RcResContent.CONTENT_CODE_052, false),
    CODE_053(53, RcResContent.CONTENT_CODE_053, false),
    CODE_054(54, RcResContent.CONTENT_CODE_054, false),
    CODE_055(55, RcResContent.CONTENT_CODE_055, false),
    CODE_056(56, RcResContent.CONTENT_CODE_056, false),
    CODE_057(57, RcResContent.CONTENT_CODE_057, false),
    CODE_058(58, RcResContent.CONTENT_CODE_058, false),
    CODE_059(59, RcResContent.CONTENT_CODE_059, false),
    CODE_060(60, RcResContent.CONTENT_CODE_060, false),
    CODE_061(61, RcResContent.CONTENT_CODE_061, false),
    CODE_062(62, RcResContent.CONTENT_CODE_062, false),
    CODE_063(63, RcResContent.CONTENT_CODE_063, false),
    CODE_064(64, RcResContent.CONTENT_CODE_064, false),
    CODE_065(65, RcResContent.CONTENT_CODE_065, false),
    CODE_066(66, RcResContent.CONTENT_CODE_066, false),
    CODE_067(67, RcResContent.CONTENT_CODE_067, false),
    CODE_068(68, RcResContent.CONTENT_CODE_068, false),
    CODE_069(69, RcResContent.CONTENT_CODE_069, false),
    CODE_070(70, RcResContent.CONTENT_CODE_070, false),
    CODE_071(71, RcResContent.CONTENT_CODE_071, false),
    CODE_072(72, RcResContent.CONTENT_CODE_072, false),
    CODE_073(73, RcResContent.CONTENT_CODE_073, false),
    CODE_074(74, RcResContent.CONTENT_CODE_074, false),
    CODE_075(75, RcResContent.CONTENT_CODE_075, false),
    CODE_076(76, RcResContent.CONTENT_CODE_076, false),
    CODE_077(77, RcResContent.CONTENT_CODE_077, false),
    CODE_078(78, RcResContent.CONTENT_CODE_078, false),
    CODE_079(79, RcResContent.CONTENT_CODE_079, false),
    CODE_080(80, RcResContent.CONTENT_CODE_080, false),
    CODE_081(81, RcResContent.CONTENT_CODE_081, false),
    CODE_082(82, RcResContent.CONTENT_CODE_082, false),
    CODE_083(83, RcResContent.CONTENT_CODE_083, false),
    CODE_084(84, RcResContent.CONTENT_CODE_084, false),
    CODE_085(85, RcResContent.CONTENT_CODE_085, false),
    CODE_086(86, RcResContent.CONTENT_CODE_086, false),
    CODE_087(87, RcResContent.CONTENT_CODE_087, false),
    CODE_088(88, RcResContent.CONTENT_CODE_088, false),
    CODE_089(89, RcResContent.CONTENT_CODE_089, false),
    CODE_090(90, RcResContent.CONTENT_CODE_090, false),
    CODE_091(91, RcResContent.CONTENT_CODE_091, false),
    CODE_092(92, RcResContent.CONTENT_CODE_092, false),
    CODE_093(93, RcResContent.CONTENT_CODE_093, false),
    CODE_094(94, RcResContent.CONTENT_CODE_094, false),
    CODE_095(95, RcResContent.CONTENT_CODE_095, false),
    CODE_096(96, RcResContent.CONTENT_CODE_096, false),
    CODE_097(97, RcResContent.CONTENT_CODE_097, false),
    CODE_098(98, RcResContent.CONTENT_CODE_098, false),
    CODE_099(99, RcResContent.CONTENT_CODE_099, false),
    CODE_100(100, RcResContent.CONTENT_CODE_100, false),
    /**
     * After 100 the codes jump to 130. Values in between, such as 110, have no constant, and find
     * returns null for them.
     */
    CODE_130(130, RcResContent.CONTENT_CODE_130, false),
    CODE_131(131, RcResContent.CONTENT_CODE_131, false),
    CODE_132(132, RcResContent.CONTENT_CODE_132, false),
    CODE_133(133, RcResContent.CONTENT_CODE_133, false),
    CODE_134(134, RcResContent.CONTENT_CODE_134, false),
    CODE_150(150, RcResContent.CONTENT_CODE_150, false),
    CODE_200(200, RcResContent.CONTENT_CODE_200, false),
    CODE_201(201, RcResContent.CONTENT_CODE_201, false),
    CODE_202(202, RcResContent.CONTENT_CODE_202, false),
    CODE_203(203, RcResContent.CONTENT_CODE_203, false),
    CODE_204(204, RcResContent.CONTENT_CODE_204, false),
    CODE_205(205, RcResContent.CONTENT_CODE_205, false),
    CODE_206(206, RcResContent.CONTENT_CODE_206, false),
    CODE_207(207, RcResContent.CONTENT_CODE_207, false),
    CODE_208(208, RcResContent.CONTENT_CODE_208, false),
    CODE_209(209, RcResContent.CONTENT_CODE_209, false),
    CODE_251(251, RcResContent.CONTENT_CODE_251, false),
    CODE_252(252, RcResContent.CONTENT_CODE_252, false),
    /**
     * This run covers 400 to 408 only; 409 and up to 799 have no constants.
     */
    CODE_400(400, RcResContent.CONTENT_CODE_400, false),
    CODE_401(401, RcResContent.CONTENT_CODE_401, false),
    CODE_402(402, RcResContent.CONTENT_CODE_402, false),
    CODE_403(403, RcResContent.CONTENT_CODE_403, false),
    CODE_404(404, RcResContent.CONTENT_CODE_404, false),
    CODE_405(405, RcResContent.CONTENT_CODE_405, false),
    CODE_406(406, RcResContent.CONTENT_CODE_406, false),
    CODE_407(407, RcResContent.CONTENT_CODE_407, false),
    CODE_408(408, RcResContent.CONTENT_CODE_408, false),
    CODE_800(800, RcResContent.CONTENT_CODE_800, false),
    CODE_801(801, RcResContent.CONTENT_CODE_801, false),
    CODE_802(802, RcResContent.CONTENT_CODE_802, false),
    CODE_809(809, RcResContent.CONTENT_CODE_809, false),
    CODE_810(810, RcResContent.CONTENT_CODE_810, false),
    CODE_811(811, RcResContent.CONTENT_CODE_811, false),
    CODE_820(820, RcResContent.CONTENT_CODE_820, false),
    CODE_821(821, RcResContent.CONTENT_CODE_821, false),
    CODE_870(870, RcResContent.CONTENT_CODE_870, false),
    CODE_871(871, RcResContent.CONTENT_CODE_871, false),
    /**
     * 880 and 881 are flagged good while their neighbours 871 and 882 are not. Success therefore
     * cannot be judged by numeric range; callers must read isGood.
     */
    CODE_880(880, RcResContent.CONTENT_CODE_880, true),
    CODE_881(881, RcResContent.CONTENT_CODE_881, true),
    CODE_882(882, RcResContent.CONTENT_CODE_882, false),
    CODE_889(889, RcResContent.CONTENT_CODE_889, false),
    CODE_898(898, RcResContent.CONTENT_CODE_898, false),
    CODE_899(899, RcResContent.CONTENT_CODE_899, false),
    CODE_900(900, RcResContent.CONTENT_CODE_900, false),
    CODE_901(901, RcResContent.CONTENT_CODE_901, false),
    CODE_902(902, RcResContent.CONTENT_CODE_902, false),
    CODE_903(903, RcResContent.CONTENT_CODE_903, false),
    CODE_904(904, RcResContent.CONTENT_CODE_904, false),
    CODE_905(905, RcResContent.CONTENT_CODE_905, false),
    CODE_906(906, RcResContent.CONTENT_CODE_906, false),
    CODE_907(907, RcResContent.CONTENT_CODE_907, false),
    CODE_908(908, RcResContent.CONTENT_CODE_908, false),
    CODE_909(909, RcResContent.CONTENT_CODE_909, false),
    CODE_910(910, RcResContent.CONTENT_CODE_910, false),
    CODE_911(911, RcResContent.CONTENT_CODE_911, false),
    CODE_912(912, RcResContent.CONTENT_CODE_912, false),
    CODE_950(950, RcResContent.CONTENT_CODE_950, false),
    CODE_951(951, RcResContent.CONTENT_CODE_951, false),
    CODE_952(952, RcResContent.CONTENT_CODE_952, false),
    CODE_953(953, RcResContent.CONTENT_CODE_953, false),
    CODE_954(954, RcResContent.CONTENT_CODE_954, false),
    CODE_955(955, RcResContent.CONTENT_CODE_955, false),
    CODE_956(956, RcResContent.CONTENT_CODE_956, false),
    CODE_957(957, RcResContent.CONTENT_CODE_957, false),
    CODE_958(958, RcResContent.CONTENT_CODE_958, false),
    CODE_959(959, RcResContent.CONTENT_CODE_959, false),
    CODE_960(960, RcResContent.CONTENT_CODE_960, false),
    CODE_961(961, RcResContent.CONTENT_CODE_961, false),
    CODE_962(962, RcResContent.CONTENT_CODE_962, false),
    CODE_992(992, RcResContent.CONTENT_CODE_992, false),
    CODE_998(998, RcResContent.CONTENT_CODE_998, false),
    CODE_999(999, RcResContent.CONTENT_CODE_999, false);

    /**
     * Numeric value that find compares against. No two constants share a code.
     */
    private int code;
    /**
     * Source of the text returned by toString; RcResContent's own toString decides what is shown.
     */
    private RcResContent content;
    /**
     * Fixed per constant and true only for codes 0 to 9, 880 and 881.
     */
    private boolean isGood;

    RcRes(int code, RcResContent content, boolean isGood) {
        this.code = code;
        this.content = content;
        this.isGood = isGood;
    }

    public int getCode() {
        return code;
    }

    public RcResContent getContent() {
        return content;
    }

    /**
     * Returns the flag set in the constant's entry: CODE_005 gives true, while CODE_050 gives
     * false.
     */
    public boolean isGood() {
        return isGood;
    }

    @Override
    public String toString() {
        return getContent().toString();
    }

    /**
     * Linear search over values(), which returns a new array on each call; because codes are
     * unique, at most one constant matches. -1 returns null at once without scanning. Any other
     * code with no constant, such as 10 or 500, also yields null, so callers must check for null
     * before calling getContent or isGood.
     */
    public static RcRes find(int res) {
        if (res == -1) {
            return null;
        }
        for (RcRes code : values()) {
            if (code.getCode() == res) {
                return code;
            }
        }
        return null;
    }

}
