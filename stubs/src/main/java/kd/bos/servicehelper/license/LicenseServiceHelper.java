package kd.bos.servicehelper.license;

import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的许可服务 kd.bos.servicehelper.license.LicenseServiceHelper。
 * 这里没有许可服务器，也没有买过许可：一律拒绝——任何分组都无许可，许可数 0，产品信息与版本为空，模式不是 3。
 */
public class LicenseServiceHelper {

    /** 无许可时宿主报告的模式（非 3）。 */
    private static final int MODE_NO_LICENSE = 0;

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, "没有许可分组 " + group + " 的许可");
    }

    public static int getTotalNumber(int type) {
        return 0;
    }

    public static Map<String, String> getProductInfo() {
        return null;
    }

    public static String getProductVersion() {
        return null;
    }

    public static int getModeType() {
        return MODE_NO_LICENSE;
    }
}
