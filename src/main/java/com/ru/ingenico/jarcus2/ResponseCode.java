/*
 * Maps Arcus response codes to cash-register response codes through a fixed static table.
 * getResponceCode scans the table for the Arcus code and returns the shared entry, or a new object
 * mapped to 50 for any code not listed. Each object holds the pair plus an optional description
 * that starts out null and is set only through setDescription.
 */
package com.ru.ingenico.jarcus2;

import java.io.Serializable;

/**
 * This is a data structure that contains the response codes mapping
 * between ones returned by ARCUS and ones returned by cashregister
 * software.<br>
 * 
 */
public class ResponseCode implements Serializable {
    
    /**
     * Codes are unique, so their order does not affect the linear scan in getResponceCode. Gaps
     * such as 45 to 50 or 69 to 74 fall through to the default 50. Entries are shared: a
     * description set on one entry returned by getResponceCode is seen by every later lookup of
     * that code.
     */
    private static final ResponseCode[] RESPONSE_CODES = {
        new ResponseCode(0, 0),
        new ResponseCode(1, 0),
        new ResponseCode(2, 50),
        new ResponseCode(3, 50),
        new ResponseCode(4, 909),
        new ResponseCode(5, 50),
        new ResponseCode(6, 811),
        new ResponseCode(7, 909),
        new ResponseCode(8, 50),
        new ResponseCode(9, 50),
        new ResponseCode(10, 50),
        new ResponseCode(11, 0),
        new ResponseCode(12, 50),
        new ResponseCode(13, 74),
        new ResponseCode(14, 51),
        new ResponseCode(15, 50),
        new ResponseCode(16, 0),
        new ResponseCode(17, 50),
        new ResponseCode(18, 50),
        new ResponseCode(19, 50),
        new ResponseCode(20, 50),
        new ResponseCode(21, 50),
        new ResponseCode(22, 811),
        new ResponseCode(23, 50),
        new ResponseCode(24, 50),
        new ResponseCode(25, 50),
        new ResponseCode(26, 50),
        new ResponseCode(27, 50),
        new ResponseCode(28, 50),
        new ResponseCode(29, 50),
        new ResponseCode(30, 50),
        new ResponseCode(31, 50),
        new ResponseCode(32, 50),
        new ResponseCode(33, 51),
        new ResponseCode(34, 74),
        new ResponseCode(35, 50),
        new ResponseCode(36, 909),
        new ResponseCode(37, 909),
        new ResponseCode(38, 909),
        new ResponseCode(39, 60),
        new ResponseCode(40, 50),
        new ResponseCode(41, 909),
        new ResponseCode(42, 60),
        new ResponseCode(43, 909),
        new ResponseCode(44, 60),
        new ResponseCode(51, 50),
        new ResponseCode(52, 60),
        new ResponseCode(53, 60),
        new ResponseCode(54, 51),
        new ResponseCode(55, 50),
        new ResponseCode(56, 811),
        new ResponseCode(57, 50),
        new ResponseCode(58, 50),
        new ResponseCode(59, 50),
        new ResponseCode(60, 50),
        new ResponseCode(61, 50),
        new ResponseCode(62, 50),
        new ResponseCode(63, 50),
        new ResponseCode(64, 50),
        new ResponseCode(65, 50),
        new ResponseCode(66, 50),
        new ResponseCode(67, 909),
        new ResponseCode(68, 113),
        new ResponseCode(75, 50),
        new ResponseCode(76, 50),
        new ResponseCode(77, 50),
        new ResponseCode(78, 50),
        new ResponseCode(79, 50),
        new ResponseCode(80, 50),
        new ResponseCode(81, 50),
        new ResponseCode(82, 50),
        new ResponseCode(83, 50),
        new ResponseCode(86, 50),
        new ResponseCode(88, 50),
        new ResponseCode(89, 50),
        new ResponseCode(91, 50),
        new ResponseCode(92, 50),
        new ResponseCode(93, 50),
        new ResponseCode(94, 50),
        new ResponseCode(96, 811),
        new ResponseCode(201, 50),
        new ResponseCode(202, 50),
        new ResponseCode(203, 50),
        new ResponseCode(204, 50),
        new ResponseCode(205, 50),
        new ResponseCode(206, 50),
        new ResponseCode(207, 50),
        new ResponseCode(208, 50),
        new ResponseCode(209, 50),
        new ResponseCode(210, 50),
        new ResponseCode(211, 50),
        new ResponseCode(212, 50),
        new ResponseCode(213, 50),
        new ResponseCode(214, 50),
        new ResponseCode(215, 50),
        new ResponseCode(216, 50),
        new ResponseCode(217, 50),
        new ResponseCode(218, 50),
        new ResponseCode(222, 50),
        new ResponseCode(233, 50),
        new ResponseCode(234, 50),
        new ResponseCode(301, 50),
        new ResponseCode(302, 50),
        new ResponseCode(303, 50),
        new ResponseCode(304, 50),
        new ResponseCode(305, 50),
        new ResponseCode(401, 50),
        new ResponseCode(402, 50),
        new ResponseCode(403, 50),
        new ResponseCode(404, 50),
        new ResponseCode(410, 50),
        new ResponseCode(411, 50),
        new ResponseCode(987, 50),
        new ResponseCode(988, 50),
        new ResponseCode(989, 50),
        new ResponseCode(990, 50),
        new ResponseCode(996, 50),
        new ResponseCode(999, 50)
    };
    
    /**
     * Set neither by the constructor nor by the table, so it stays null until setDescription is
     * called.
     */
    private String description;
    /**
     * originalResponse is the Arcus code used as the lookup key; cashregRC is the mapped value
     * returned by cashregisterResponseCode.
     */
    private int originalResponse, cashregRC;
    
    /**
     * Arguments are in table order, the Arcus code first and the mapped cash-register code second;
     * neither is range-checked.
     */
    public ResponseCode(int owResponse, int poResponse) {
        originalResponse = owResponse;
        cashregRC = poResponse;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String desc) {
        this.description = desc;
    }
    
    /**
     * Get the original Arcus response code.
     * @return Integer value representing the response to the
     *  execution of an operation.
     * @deprecated Use originalResponseCode() instead.
     */
    @Deprecated
    public int getOwRC() {
        return originalResponse;
    }
    
    /**
     * Get the original Arcus response code.
     * @return Integer value representing the response to the
     *  execution of an operation.
     */
    public int originalResponseCode() {
        return originalResponse;
    }
    
    /**
     * Get the mapped cashregister response code.
     * @return Integer value representing the response code
     *  that is produced by Arcus response.
     * @deprecated Use cashregisterResponseCode() instead.
     */
    @Deprecated
    public int getPoRC() {
        return cashregRC;
    }
    
    /**
     * Get the mapped cashregister response code.
     * @return Integer value representing the response code
     *  that is produced by Arcus response.
     */
    public int cashregisterResponseCode() {
        return cashregRC;
    }
    
    /**
     * Linear scan over the table; the first match wins. Examples: 14 returns the entry mapped to
     * 51; 0 and 1 both map to 0; 45 is not listed, so a fresh ResponseCode(45, 50) is returned, a
     * new object with a null description on every call.
     */
    public static ResponseCode getResponceCode(int code) {
        for (ResponseCode rc : RESPONSE_CODES) {
            if (rc.originalResponseCode() == code) return rc;
        }
        
        return new ResponseCode(code, 50);
    }
    
}
