package com.ralmedex.java.lib.security;

import com.ralmedex.java.lib.tech.gusavila92.apache.commons.codec.digest.HmacUtils;

import java.security.PublicKey;

import org.spongycastle.util.encoders.Base64;

public class TotpUtil {
  // This is the time step to use in seconds
  public static final int TIME_STEP_SECONDS = 60;
  // the number of digits in the generated code
  private static final int NUM_DIGITS_OUTPUT = 8;
  public static final String TAG = TotpUtil.class.getSimpleName();

  // we build a block of '0's to prepend, see zeroPrepend()
  private static final String blockOfZeros;

  static {
    StringBuilder sb = new StringBuilder(NUM_DIGITS_OUTPUT);
    for (int i = 0; i < NUM_DIGITS_OUTPUT; i++)
      sb.append('0');
    blockOfZeros = sb.toString();
  }

  public static String generateCurrentNumber(PublicKey key, long currentMillis) {
    byte[] keyBytes = key.getEncoded();
    long t = currentMillis / 1000L / TotpUtil.TIME_STEP_SECONDS;
    byte[] msg = new byte[8];
    for (int i = 7; t > 0; i--) {
      msg[i] = (byte) (0xFFL & t);
      t >>= 8;
    }
    // Generate SHA1 HMAC from counter and key
    byte[] hash = HmacUtils.hmacSha1(Base64.encode(keyBytes), msg);

    // Truncate hash
    int offset = hash[hash.length - 1] & 0xF;
    long truncatedHash = 0L;
    for (int i = offset; i < offset + 4; i++) {
      truncatedHash <<= 8;
      truncatedHash |= (hash[i] & 0xFF);
    }

    // Clear highest order bit per auth spec
    truncatedHash &= 0x7FFFFFFF;

    // Convert hash to integer value mod 100,000,000
    truncatedHash %= 100000000L;
    
    return zeroPrepend(truncatedHash, NUM_DIGITS_OUTPUT);
  }

  // prepend 0s until the string has length length
  private static String zeroPrepend(long num, int length) {
    String s = Long.toString(num);

    if (s.length() >= length)
      return s;

    StringBuilder sb = new StringBuilder(length);

    // how many characters should the rest of the string have?
    int remaining = length - s.length();

    // append those characters
    sb.append(blockOfZeros, 0, remaining);

    // then the string itself
    sb.append(s);
    return sb.toString();
  }
}
