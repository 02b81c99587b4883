/*
 * Measures the throughput of a configured connection by calling the connector factory's
 * netSpeedTest TIMES times and timing each call. speedTest opens the connection through
 * getConnection and writes one report line per round plus the totals into a StringBuilder. It then
 * hands that builder to formatResult, which appends the speed in the largest unit that fits. Every
 * failure, including a zero total time, comes back as an unsuccessful CheckResult rather than a
 * thrown exception.
 */
package kd.isc.iscb.platform.core.network;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.network.CheckResult;

public class NetSpeedTestUtil {

    /**
     * 本次测试执行次数，每次测试接收512KB的数据，执行5次。
     */
    private static final int TIMES = 5;
    private static final double ONE_MB = 1048576.0;
    private static final double ONE_GB = 1073741824.0;
    private static final double ONE_KB = 1024.0;
    /**
     * 本次测试总共接收的文件大小
     */
    private static final double TOTAL_BYTES = (TIMES * 512 * 1024);

    /**
     * 测试，共执行TIMES次，每次获取512KB的数据。
     *
     * @param dbLinkId 连接配置id
     */
    public static CheckResult speedTest(long dbLinkId) {
        final long start = System.currentTimeMillis();
        try {
            ConnectionWrapper cn = getConnection(dbLinkId);
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(ResManager.loadKDString("连接配置[%1$s]网速测试。", "NetSpeedTestUtil_0",
                    "isc-iscb-platform-core"), cn.getConfig().getString("name"))).append("\r\n");
            long total = 0;
            for (int i = 1; i <= TIMES; i++) {
                final long newStart = System.currentTimeMillis();
                cn.getFactory().netSpeedTest(cn);
                long timespan = System.currentTimeMillis() - newStart;
                sb.append(String.format(ResManager.loadKDString("第 %1$s 次获取512KB数据，耗时：%2$sms", "NetSpeedTestUtil_2",
                        "isc-iscb-platform-core"), i, timespan)).append("\r\n");
                total += timespan;
            }
            // Converts milliseconds to seconds; if every round finishes within the clock's
            // resolution, total is 0 and the guard below throws, which the catch turns into a
            // failure result instead of a division by zero.
            double unit = (total / 1000.0);
            if (!(unit > 0)) {
                throw new IscBizException(String.format(ResManager.loadKDString("总耗时不正常：%s", "NetSpeedTestUtil_9",
                        "isc-iscb-platform-core"), total));
            }
            sb.append(String.format(ResManager.loadKDString("总耗时：%1$sms，平均耗时：%2$sms，平均网速：", "NetSpeedTestUtil_4",
                    "isc-iscb-platform-core"), total, (total / TIMES)));
            return formatResult(start, sb, unit);
        } catch (Exception e) {
            return new CheckResult(false, String.format(ResManager.loadKDString("连接配置网速测试异常：%s", "NetSpeedTestUtil_10",
                    "isc-iscb-platform-core"), StringUtil.toString(e)), start);
        }
    }

    private static ConnectionWrapper getConnection(long dbLinkId) {
        // The pop sits in finally so the push is always balanced, even when getConnection throws.
        ConnectionManager.pushResLicense(true);
        try {
            return ConnectionManager.getConnection(dbLinkId);
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    private static CheckResult formatResult(long start, StringBuilder sb, double unit) {
        // Example: 2000ms total gives unit 2.0 and speed 1310720 B/s, which reaches ONE_MB, so the
        // report ends with "1.25MB/s".
        double speed = (TOTAL_BYTES) / unit;
        if (speed >= ONE_GB) {
            sb.append(String.format("%.2f", speed / ONE_GB)).append("GB/s");
        } else if (speed >= ONE_MB) {
            sb.append(String.format("%.2f", speed / ONE_MB)).append("MB/s");
        } else if (speed >= ONE_KB) {
            sb.append(String.format("%.2f", speed / ONE_KB)).append("KB/s");
        } else {
            sb.append(String.format("%.2f", speed)).append("B/s");
        }
        return new CheckResult(true, sb.toString(), start);
    }
}
