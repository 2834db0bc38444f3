package com.ru.ingenico.jarcus2.utils;

import com.ru.ingenico.jarcus2.TlvTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Вспомогательные методы, основанные на стандарте ASN.1
 */
public class TlvUtils {
    /**
     * Получение длины тэга по адресу указателя ByteBuffer.position()
     * !!!Обратите внимание: адрес указателя не меняется
     *
     * @param bb ByteBuffer для разбора в upperCase
     * @return размер тэга, не превышающий Integer.MAX_VALUE.
     * @throws BufferUnderflowException если доступный для чтения размер буфера не позволяет прочесть размер тэга
     */
    public static int getTagLen(ByteBuffer bb) {
        if (null == bb) { return 0; }

        if (!bb.hasRemaining()) { return 0; }
        // The position is restored by reset. Any mark the caller had set is replaced.
        bb.mark();
        int len = bb.get() & 0xFF;
        // A first byte of 0x81 means one length byte follows. A first byte of 0x82 means two
        // big-endian length bytes follow, so 82 01 2C gives 300. Any other first byte is itself
        // the length.
        switch (len) {
            case 0x81:
                len = bb.get() & 0xFF;
                break;
            case 0x82:
                len = ((bb.get() & 0xFF) << 8) + (bb.get() & 0xFF);
                break;
        }
        bb.reset();
        return len;
    }

    /**
     * Получение длины тэга
     *
     * @param tag массив с первыми сколько-тай байтами тэга. В тэге может содержаться и больший объем данных
     * @return длина тэга, не превышающая Integer.MAX_VALUE.
     */
    public static int getTagLen(byte[] tag) {
        int len = 0;
        if (null == tag || tag.length == 0) { return len; }

        // If the array is too short for the 0x81 or 0x82 form, the result is 0.
        switch (tag[0]) {
            case (byte) 0x81:
                if (tag.length >= 2) { len = tag[1] & 0xFF; }
                break;
            case (byte) 0x82:
                if (tag.length >= 3) {
                    len = ((tag[1] & 0xFF) << 8) + (tag[2] & 0xFF);
                }
                break;
            default:
                len = tag[0];
        }
        return len;
    }

    /**
     * Получение закодированной стандартом ASN.1 длины по предварительно известным данным о длине
     *
     * @param tlv  тэг
     * @param data данные для PUT, при выяснении длины в TAG
     * @return закодированное значение длины по ASN.1
     */
    public static byte[] getTagLen(TlvTag tlv, byte[] data) {
        // A null or UNKNOWN tag throws IllegalArgumentException.
        if (null == tlv || tlv == TlvTag.UNKNOWN) {
            throw new IllegalArgumentException();
        }
        final byte[] tagLenCoded;
        // Attribute bit 0x01 marks a fixed-length tag, whose length is always tlv.getLen().
        // Otherwise the length is data.length, capped at tlv.getLen(), which matches what buildTag
        // writes.
        if ((tlv.getAttributes() & 0x01) != 0) {
            // Длина данных имеет постоянный размер
            tagLenCoded = TlvUtils.getTagLen(tlv.getLen());
        } else {
            // Если длина данных не предопределена, то надо явно кодировать длину в тэге
            tagLenCoded = TlvUtils.getTagLen(data.length > tlv.getLen() ? tlv.getLen() : data.length);
        }
        return tagLenCoded;
    }

    /**
     * Получение размера поля длины тэга
     *
     * @param buffer выравненный буфер для разбора
     * @return - размер поля длины
     */
    public static int getLenOfTagLen(ByteBuffer buffer) {
        if (null == buffer) { return 0; }
        if (!buffer.hasRemaining()) { return 0; }
        // The result is 1, 2 or 3. Only one byte after a 0x81 or 0x82 marker is checked for. With
        // nothing after the marker, the result is 1.
        int lenSize = 1;
        buffer.mark();
        byte data = buffer.get();
        if (data == (byte) 0x81) {
            if (buffer.hasRemaining()) {
                lenSize = 2;
            }
        } else if (data == (byte) 0x82) {
            if (buffer.hasRemaining()) {
                lenSize = 3;
            }
        } else {
            lenSize = 1;
        }
        buffer.reset();
        return lenSize;
    }

    /**
     * Пропуск метки тэга. Предполагается, что адрес указателя расположен на начале метки тэга
     *
     * @param bb ByteBuffer для разбора в upperCase
     * @return ByteBuffer с адресом указателя, выровненным с учетом прочтения данного длины
     */
    public static ByteBuffer skipLabel(ByteBuffer bb) {
        // If the low five bits of the first byte are all ones, more label bytes follow. The label
        // ends at the first byte with bit 0x80 clear. The increment-and-mask tests for this, so
        // 0x9F gives 0xA0 & 0x1F = 0. A null buffer throws.
        if (!bb.hasRemaining()) { return bb; }
        int label = bb.get();
        label++;
        label &= 0x1F;
        if (label == 0) {
            do {
                if (!bb.hasRemaining()) { return bb; }
            } while ((bb.get() & 0x80) != 0);
        }
        return bb;
    }

    /**
     * Пропуск значения тэга. Предполагается, что адрес указателя расположен на начале числа, означающее длину данных в данном тэге
     *
     * @param bb ByteBuffer для разбора в upperCase
     * @return ByteBuffer с адресом указателя, выровненным с учетом прочтения данного длины
     */
    public static ByteBuffer skipValue(ByteBuffer bb) {
        // On a truncated buffer, the method returns with the position already past whatever length
        // bytes it read. The position is not restored.
        if (!bb.hasRemaining()) { return bb; }
        int len = bb.get() & 0xff;
        switch (len) {
            case 0x81:
                if (!bb.hasRemaining()) { return bb; }
                len = bb.get() & 0xFF;
                break;
            case 0x82:
                if (bb.remaining() < 2) { return bb; }
                len = ((bb.get() & 0xFF) << 8) + (bb.get() & 0xFF);
                break;
        }
        // If the value is longer than what remains, the position stays just after the length
        // field.
        if (bb.remaining() < len) { return bb; }

        bb.position(bb.position() + len);
        return bb;
    }

    /**
     * Пропуск тэга
     *
     * @param bb ByteBuffer для разбора в start
     * @return the byte buffer
     */
    public static ByteBuffer skipTag(ByteBuffer bb) {
        // The position must be on the first label byte.
        return skipValue(skipLabel(bb));
    }

    /**
     * Формирование массива tag-len-data по известным значениям tag, data
     *
     * @param tag  the tlv
     * @param data the data
     * @return byte [ ]
     * @throws IOException              the io exception
     * @throws IllegalArgumentException in дополнительных параметров tag
     */
    public static byte[] buildTag(final TlvTag tag, final byte[] data) throws IOException, IllegalArgumentException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(tag.getBytes());
        bos.write(TlvUtils.getTagLen(tag, data));
        // A fixed-length tag needs data of exactly tag.getLen() bytes. Variable data is truncated
        // to tag.getLen(), which agrees with the encoded length.
        if ((tag.getAttributes() & 0x01) != 0) {
            // Длина данных имеет постоянный размер
            if (tag.getLen() != data.length) {
                throw new IllegalArgumentException("Data length must be the same as tag length");
            }
            bos.write(data, 0, tag.getLen());
        } else {
            bos.write(data, 0, data.length > tag.getLen() ? tag.getLen() : data.length);
        }
        return bos.toByteArray();
    }

    /**
     * Удаляет вначале массива данных по представленной кодировке ASN.1 незначащие элементы, где 0
     * Например:
     * convert 00 00 00 00 to empty array
     * convert 00 00 00 00 02 to byte[] array contains 02
     *
     * @param data - данные для очистки
     * @return - новый отрезок массива, скорректированный относительно данных
     */
    public static byte[] skipNullElements(final byte[] data) {
        int nullCounter = 0;
        // All-zero input gives an empty array. A null array throws.
        while (nullCounter < data.length && data[nullCounter] == 0) {
            nullCounter++;
        }
        return Arrays.copyOfRange(data, nullCounter, data.length);
    }

    /**
     * Получение закодированной стандартом ASN.1 длины
     *
     * @param tagLen принимает на вход сколько-тай байтов. В тэге может содержаться и больший объем данных
     * @return ASN.1 кодировка принимаемой длины
     */
    public static byte[] getTagLen(int tagLen) {
        // 0..127 is encoded as one byte. 128..255 is encoded as 81 xx, so 200 becomes 81 C8.
        // Anything else becomes 82 hi lo from only the low 16 bits, so 300 becomes 82 01 2C.
        if (tagLen >> 7 == 0) {
            return new byte[]{(byte) tagLen};
        } else if (tagLen >> 7 == 1) {
            return new byte[]{(byte) 0x81, (byte) tagLen};
        } else {
            return new byte[]{
                    (byte) 0x82,
                    (byte) ((tagLen & 0xFF00) >> 8),
                    (byte) (tagLen & 0xFF)
            };
        }
    }

}
