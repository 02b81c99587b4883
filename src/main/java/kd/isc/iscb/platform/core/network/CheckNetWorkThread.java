/*
 * Runs one network check on a background thread and writes its text outcome into the shared page
 * cache under "check_result", where the page can read it later. The check is chosen by operateKey.
 * Ping, telnet and curl are delegated to CheckNetWorkUtil, and "speed_test" is delegated to
 * NetSpeedTestUtil with the stored link id. Each field feeds only the branch that needs it: port
 * only telnet, url only curl, and dblinkId only the speed test.
 */
package kd.isc.iscb.platform.core.network;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.isc.iscb.util.network.CheckBean;
import kd.isc.iscb.util.network.CheckNetWorkUtil;
import kd.isc.iscb.util.network.CheckResult;

public class CheckNetWorkThread implements Runnable {
    private String ip;
    private String url;
    private int port;
    private IPageCache pageCache;
    private String operateKey;
    private long dblinkId;

    public CheckNetWorkThread(String ip, int port, String url, IPageCache pageCache, String operateKey, long dblinkId) {
        this.ip = ip;
        this.url = url;
        this.port = port;
        this.pageCache = pageCache;
        this.operateKey = operateKey;
        this.dblinkId = dblinkId;
    }

    /**
     * An operateKey matching none of the four keys writes nothing, so whatever "check_result" held
     * before stays in the cache.
     */
    public void run() {
        if ("check_ping" .equals(operateKey)) {
            CheckResult result = CheckNetWorkUtil.ping(new CheckBean(ip, 5000));
            pageCache.put("check_result", String.format(ResManager.loadKDString("ping耗时:%sms ", "CheckNetWorkThread_5", "isc-iscb-platform-core"), result.getTimespan()) + "\r\n" + result.getMsg());
        } else if ("check_telnet" .equals(operateKey)) {
            CheckResult result = CheckNetWorkUtil.telnet(new CheckBean(ip, port, 5000));
            // On success only the elapsed time is written; on failure the result message is added
            // on a second line as the reason.
            if (result.isSuccess()) {
                pageCache.put("check_result", String.format(ResManager.loadKDString("telnet成功，耗时:%sms ", "CheckNetWorkThread_7", "isc-iscb-platform-core"), result.getTimespan()) + "\r\n");
            } else {
                pageCache.put("check_result", String.format(ResManager.loadKDString("telnet失败，耗时:%sms ", "CheckNetWorkThread_8", "isc-iscb-platform-core"), result.getTimespan()) + "\r\n" + String.format(ResManager.loadKDString("失败原因:%s", "CheckNetWorkThread_9", "isc-iscb-platform-core"), result.getMsg()));
            }
        } else if ("check_curl" .equals(operateKey)) {
            CheckResult result = CheckNetWorkUtil.curl(new CheckBean(url));
            pageCache.put("check_result", String.format(ResManager.loadKDString("curl耗时:%sms ", "CheckNetWorkThread_10", "isc-iscb-platform-core") , result.getTimespan()) + "\r\n" + result.getMsg());
        } else if ("speed_test" .equals(operateKey)) {
            CheckResult result = NetSpeedTestUtil.speedTest(dblinkId);
            pageCache.put("check_result", result.getMsg());
        }
    }

}
