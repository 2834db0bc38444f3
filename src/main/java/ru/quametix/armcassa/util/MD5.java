package ru.quametix.armcassa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Проверка контрольной суммы MD5 файла.
 */
public class MD5 {

    /**
     * true, если MD5 файла совпадает с hexMd5 (16-ричная строка, регистр не важен).
     * Пустая строка, отсутствующий файл или ошибка чтения дают false.
     */
    public static boolean checkMD5(String hexMd5, File file) {
        if (hexMd5 == null || hexMd5.isEmpty() || file == null)
            return false;
        String calculated = calculateMD5(file);
        return calculated != null && calculated.equalsIgnoreCase(hexMd5.trim());
    }

    private static String calculateMD5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                is.close();
            }
            // 32 символа с ведущими нулями
            return String.format("%32s", new BigInteger(1, digest.digest()).toString(16)).replace(' ', '0');
        } catch (Exception e) {
            return null;
        }
    }
}
