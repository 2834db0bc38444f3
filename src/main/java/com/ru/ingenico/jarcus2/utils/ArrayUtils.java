package com.ru.ingenico.jarcus2.utils;

import java.nio.ByteBuffer;

/**
 * The type Array utils.
 */
public class ArrayUtils {

    /**
     * Starts with boolean.
     *
     * @param source the source
     * @param prefix the prefix
     * @return the boolean
     */
    public static boolean startsWith(final byte[] source, final byte[] prefix) {
        // The same reference, including two nulls, counts as a match. This check comes before the
        // null test, so startsWith(null, null) is true.
        if (source == prefix) {
            return true;
        }
        if (null == source || null == prefix) {
            return false;
        }
        // A longer prefix cannot match. This check also keeps the loop inside source. An empty
        // prefix always matches.
        if (prefix.length > source.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (prefix[i] != source[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts with boolean.
     *
     * @param source        the source
     * @param sourceOffset  the source offset
     * @param prefix        the prefix
     * @param prefixOffset  the prefix offset
     * @return the boolean
     */
    public static boolean startsWith(final byte[] source, final int sourceOffset, final byte[] prefix, final int prefixOffset) {
        // Unlike the two-argument form, the null test comes first here, so two nulls give false.
        if (null == source || null == prefix) {
            return false;
        }
        if (source == prefix && sourceOffset == prefixOffset) {
            return true;
        }
        // Only the part of prefix from prefixOffset is compared. For example, prefix length 5 with
        // offset 2 needs at least 3 elements in source after sourceOffset.
        if (prefix.length - prefixOffset > source.length - sourceOffset) {
            return false;
        }
        for (int i = 0; i < prefix.length - prefixOffset; i++) {
            if (prefix[prefixOffset + i] != source[sourceOffset + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts with boolean.
     *
     * @param source        the source
     * @param sourceOffset  the source offset
     * @param prefix        the prefix
     * @param prefixOffset  the prefix offset
     * @return the boolean
     */
    public static boolean startsWith(final int[] source, final int sourceOffset, final int[] prefix, final int prefixOffset) {
        if (null == source || null == prefix) {
            return false;
        }
        if (source == prefix && sourceOffset == prefixOffset) {
            return true;
        }
        if (prefix.length - prefixOffset > source.length - sourceOffset) {
            return false;
        }
        for (int i = 0; i < prefix.length - prefixOffset; i++) {
            if (prefix[prefixOffset + i] != source[sourceOffset + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts with boolean.
     *
     * @param source the source
     * @param prefix the prefix
     * @return the boolean
     */
    public static boolean startsWith(final int[] source, final int[] prefix) {
        // The same reference, including two nulls, counts as a match, as in the byte[] form.
        if (source == prefix) {
            return true;
        }
        if (null == source || null == prefix) {
            return false;
        }
        if (prefix.length > source.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (prefix[i] != source[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts with boolean.
     *
     * @param buffer the buffer
     * @param prefix the prefix
     * @return the boolean
     */
    public static boolean startsWith(final ByteBuffer buffer, final byte[] prefix) {
        if (null == buffer || null == prefix) {
            return false;
        }
        if (buffer.remaining() < prefix.length) {
            return false;
        }
        // mark/reset leaves the position unchanged on both exits. It replaces any mark the caller
        // had set.
        buffer.mark();
        for (int i = 0; i < prefix.length; i++) {
            if ((byte)(buffer.get() & 0xFF) != (byte)(prefix[i] & 0xFF)) {
                buffer.reset();
                return false;
            }
        }
        buffer.reset();
        return true;
    }

    /**
     * Is empty array boolean.
     *
     * @param array the array
     * @return the boolean
     */
    public static boolean isEmptyArray(int[] array) {
        // A null array is not empty. A zero-length array, or one holding only zeros, is empty.
        if (null == array) {
            return false;
        }
        for (int element : array) {
            if (element != 0) {
                return false;
            }
        }
        return true;
    }
}
