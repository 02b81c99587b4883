package kd.bos.util;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.util.PasswordEncryptUtil，口令加盐后取 SHA-256 摘要（Base64）。 */
public class PasswordEncryptUtil {

    public static String getEncryptedPassword(String password, String salt) {
        return EncryptUtils.sha256Base64(password + salt);
    }
}
