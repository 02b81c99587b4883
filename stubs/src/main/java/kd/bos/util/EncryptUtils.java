package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.util.EncryptUtils，口令取 SHA-256 摘要后 Base64 编码。 */
public class EncryptUtils {

    public static String encryptPSW(String password) {
        return sha256Base64(password);
    }

    static String sha256Base64(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
