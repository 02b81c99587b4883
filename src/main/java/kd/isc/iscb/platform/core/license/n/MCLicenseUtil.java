/*
 * Fetches the current tenant's license records from the MC service over HTTP and cuts each
 * record's content down to productVersion, expireDate and moduleDetails. It then returns the
 * content of the first record that matches the tenant and lists a PRO_ISC module. getLicenseNum
 * and getExpireDate read values back out of that returned map. The public entry points swallow
 * failures: getProductInfo returns an empty map and getLicenseNum returns -1.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

public class MCLicenseUtil {

    private static final Log logger = LogFactory.getLog(MCLicenseUtil.class);

    //后缀
    private static final String LICENSE_SUFFIX = "/kapi/app/mc/getlicensebytenantid";

    /*****************************接口返回信息***********************************/
    //产品版本
    private static final String PRODUCT_VERSION = "productVersion";
    //过期时间
    private static final String EXPIRE_DATE = "expireDate";
    //模块
    private static final String MODULE_DETAILS = "moduleDetails";
    //平台接口返回信息内容标识
    private static final String CONTENT = "content";


    /**
     * Any throwable, including the exception getLicenseInfo throws for empty data, is logged and
     * turned into an empty map.
     */
    public static Map<String, Object> getProductInfo() {
        try {
            return innerGetProductInfo();
        } catch (Throwable e) {
            logger.warn("从MC接口获取到的许可信息失败。", e);
        }
        return new HashMap<>();
    }

    /**
     * 从MC中某个租户的信息中获取集成云PRO版的产品信息
     */
    private static Map<String, Object> innerGetProductInfo() {

        Map<Object,Object>params = new HashMap<>();
        String tenantId = RequestContext.get().getTenantId();
        params.put("tenantId", tenantId);
        final List<Map<String, Object>> dataList = getLicenseInfo(params, tenantId);
        //获取集成云的产品信息
        for (Map<String, Object> item : dataList) {
            // Records for other tenants are skipped. If no matching record has PRO_ISC content, an
            // empty map is returned.
            if (tenantId.equals(item.get("tenantId"))) {
                Map<String, Object> content = getIscProductInfo(item);
                if (!CollectionUtils.isEmpty(content)) {
                    return content;
                }
            }
        }
        return Collections.emptyMap();
    }


    /**
     * Returns the whole trimmed content map, not just the module, so callers can read expireDate
     * and productVersion too. An empty map means no PRO_ISC module was found.
     */
    private static Map<String, Object> getIscProductInfo(Map<String, Object> item) {
        Map<String, Object> content = (Map<String, Object>) item.get(CONTENT);

        Object moduleDetailsObj = content.get(MODULE_DETAILS);
        if (moduleDetailsObj != null) {
            List<Map<String, Object>> moduleDetails = (List<Map<String, Object>>) moduleDetailsObj;
            for (Map<String, Object> module : moduleDetails) {
                if ("PRO_ISC".equals(module.get("moduleName"))) {

                    // Only this subset of module fields is logged.
                    Map<String, Object> logMap = new HashMap<>(6);
                    //隐藏关键信息打印到日志
                    logMap.put("moduleAlias", module.get("moduleAlias"));
                    logMap.put("licenseNum", module.get("licenseNum"));
                    logMap.put("moduleName", module.get("moduleName"));
                    logMap.put("groupName", module.get("groupName"));
                    logMap.put("beginDate", module.get("beginDate"));
                    logMap.put("endDate", module.get("endDate"));

                    logger.info("从MC接口获取到的集成云许可信息：" + Json.toString(logMap, true));
                    return content;
                }
            }
        }

        logger.info("从MC接口没有获取到moduleName为PRO_ISC的集成云许可信息");
        return Collections.emptyMap();
    }

    /**
     * Returns -1 on any failure and also when no count applies.
     */
    public static int getLicenseNum(Map<String, Object> productInfo) {
        try {
            return innerGetLicenseNum(productInfo);
        } catch (Throwable e) {
            logger.warn("从MC接口获取到的许可信息失败。", e);
        }
        return -1;
    }

    /**
     * Yields null when expireDate is absent, as with the empty map getProductInfo returns on
     * failure.
     */
    public static String getExpireDate(Map<String, Object> productInfo) {
        return D.s(productInfo.get(EXPIRE_DATE));
    }

    private static int innerGetLicenseNum(Map<String, Object> content) {

        // Version "1.0" content never reports a count here. For an empty map both lookups find
        // nothing, so the result stays -1.
        if ("1.0".equals(content.get(PRODUCT_VERSION))) {
            return -1;
        }
        int licenseNum = -1;
        Object moduleDetailsObj = content.get(MODULE_DETAILS);
        if (moduleDetailsObj != null) {
            List<Map<String, Object>> moduleDetails = (List<Map<String, Object>>) moduleDetailsObj;
            for (Map<String, Object> module : moduleDetails) {
                if ("PRO_ISC".equals(module.get("moduleName"))) {
                    // Only the first PRO_ISC module is read; any later ones are ignored.
                    licenseNum = D.i(module.get("licenseNum"));
                    break;
                }
            }
        }
        return licenseNum;
    }


    /**
     * 从MC获取许可数据
     *
     * @param params MC接口参数
     * @return 某个租户的所有信息
     */
    private static List<Map<String, Object>> getLicenseInfo(Map<Object, Object> params, String tenantId) {

        String url = System.getProperty("mc.server.url");
        // Every trailing slash is stripped, so a base ending in two slashes loses both before the
        // suffix, which starts with a slash, is appended.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        //请求MC获取全部信息
        Object result = NetUtil.httpInvoke(url + LICENSE_SUFFIX, params);

        Object data = ((Map<String, Object>) result).get("data");
        // An absent or empty "data" list falls through to the exception, whose message names the
        // tenant id and URL.
        if (data != null && !((List<Map<String, Object>>) data).isEmpty()) {
            final List<Map<String, Object>> dataList = (List<Map<String, Object>>) data;
            removeSensitiveInfo(dataList);
            return dataList;
        }

        throw new IllegalArgumentException(String.format(
                ResManager.loadKDString("根据%1$s从%2$s中获取的data为空。", "MCLicenseUtil_3", "isc-iscb-platform-core"),
                tenantId, url));
    }


    /**
     * 去除全部信息中的敏感信息
     *
     * @param dataList 全部信息
     */
    private static void removeSensitiveInfo(List<Map<String, Object>> dataList) {
        // Each record's content is replaced in place by a new map with only three keys. The
        // caller's list therefore holds the trimmed data, and every other field is dropped before
        // matching or logging.
        for (Map<String, Object> map : dataList) {
            Map<String, Object> content = (Map<String, Object>) map.get(CONTENT);
            Map<String, Object> remainContent = new HashMap<>(4);
            remainContent.put(PRODUCT_VERSION, content.get(PRODUCT_VERSION));
            remainContent.put(EXPIRE_DATE, content.get(EXPIRE_DATE));
            remainContent.put(MODULE_DETAILS, content.get(MODULE_DETAILS));
            map.put(CONTENT, remainContent);
        }
    }

}
