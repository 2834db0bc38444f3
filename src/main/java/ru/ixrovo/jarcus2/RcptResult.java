package ru.ixrovo.jarcus2;

/**
 * The result of printing checks
 */
public enum RcptResult {

    /**
     * Successful printing
     */
    GOOD(0),

    /**
     * Printing error
     */
    BAD(1),

    /**
     * Check is not printed because an error of connection to the device
     */
    NO_CONN(-1),

    /**
     * Unknown error
     */
    UNKNOWN(5);

    /**
     * Value of the enum constant
     */
    int code;

    /**
     * Codes are fixed values, not ordinals. NO_CONN is -1.
     */
    RcptResult(int code) {
        this.code = code;
    }

    /**
     * Method for getting  value of enum constant
     * @return code of the constant
     */
    public int getCode() {
        return code;
    }

    /**
     * Finding of enum constant
     * @param value code to look for
     * @return RcptResult with the given code, or null if there is none
     */
    public static RcptResult find(int value)
    {
        // An unknown code returns null, not UNKNOWN.
        for(RcptResult val : RcptResult.values())
        {
            if(val.getCode() == value)
            {
                return val;
            }
        }

        return null;
    }
}
