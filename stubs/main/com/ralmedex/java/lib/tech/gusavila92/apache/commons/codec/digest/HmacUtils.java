// Stand-in for the relocated Apache Commons Codec HmacUtils bundled with the Ralmedex library; hands on to the served commons-codec.
package com.ralmedex.java.lib.tech.gusavila92.apache.commons.codec.digest;

import org.apache.commons.codec.digest.HmacAlgorithms;

public final class HmacUtils {

    private HmacUtils() {
    }

    public static byte[] hmacSha1(byte[] key, byte[] valueToDigest) {
        return new org.apache.commons.codec.digest.HmacUtils(HmacAlgorithms.HMAC_SHA_1, key).hmac(valueToDigest);
    }
}
