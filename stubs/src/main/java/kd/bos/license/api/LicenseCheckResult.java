package kd.bos.license.api;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的许可检查结果 kd.bos.license.api.LicenseCheckResult。 */
public class LicenseCheckResult {

    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
