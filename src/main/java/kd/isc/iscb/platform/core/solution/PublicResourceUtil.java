/*
 * Calls the cloud resource service with signed HTTP requests, using the app credentials registered
 * for this environment. getAppInfo picks where the credentials come from. When the newer
 * application form exists they are read from a platform SDK class through reflection. Otherwise
 * they come from the local application bill, which must be approved and match the current tenant
 * and account. Both request paths re-read the credentials on every call, build the target URL from
 * server_url and sign with getParams. GET responses are parsed as JSON and must report a true
 * status before data or rows are returned.
 */
package kd.isc.iscb.platform.core.solution;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ShaSignUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.HttpConnectionDecorator;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.misc.HttpUtil;

public class PublicResourceUtil {
    /**
     * Page size placed in every GET query; a caller's own pageSize replaces it.
     */
    public static final Integer DEFAULT_PAGE_SIZE = 200;

    /**
     * Maps each app-info key to the no-argument getter read from the SDK bean. The keys equal the
     * properties loaded from the local bill, so both credential sources yield maps with the same
     * keys.
     */
    private static final Map<String, String> KEY_METHOD_MAP = new HashMap<>();

    static {
        KEY_METHOD_MAP.put("number", "getThirdcode");
        KEY_METHOD_MAP.put("name", "getName");
        KEY_METHOD_MAP.put("publickey", "getPublickey");
        KEY_METHOD_MAP.put("status", "getBillstatus");
        KEY_METHOD_MAP.put("fileserver", "getFileserver");
        KEY_METHOD_MAP.put("server_accountid", "getTargetaccountid");
        KEY_METHOD_MAP.put("phone", "getPhone");
        KEY_METHOD_MAP.put("server_url", "getTargeturl");
        KEY_METHOD_MAP.put("tenantid", "getTenantid");
        KEY_METHOD_MAP.put("accountid", "getAccountid");
    }

    public static Map<String, Object> getAppInfo() {
        Map<String, Object> appInfo;
        // Whether the form metadata exists decides the credential source, and the check is
        // repeated on each call.
        if (checkNewAppInfoExist()) {
            appInfo = getAppinfoBySdk();
        } else {
            appInfo = getAppinfoByIscr();
        }
        return appInfo;
    }

    public static Map getAppinfoByIscr() {
        // The bill is loaded with an empty filter array. The record must exist, have status "B"
        // and carry the current tenant and account ids; otherwise a business exception asks the
        // user to apply for a key.
        String properties = "number,name,publickey,status,fileserver,server_accountid,phone,server_url,tenantid,accountid";
        DynamicObject apply = BusinessDataServiceHelper.loadSingle("iscr_app_apply", properties, new QFilter[0]);
        if (apply == null) {
            throw new KDBizException(ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。", "PublicResourceUtil_0", "isc-iscb-platform-core", new Object[0]));
        }
        if (!"B".equals(apply.get("status"))) {
            throw new KDBizException(ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。", "PublicResourceUtil_0", "isc-iscb-platform-core", new Object[0]));
        }
        if (!isMatchEnvironment(apply)) {
            throw new KDBizException(ResManager.loadKDString("当前环境的租户ID或账套ID与申请信息不匹配，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。", "PublicResourceUtil_1", "isc-iscb-platform-core", new Object[0]));
        }
        return DynamicObjectUtil.object2Map(apply);
    }

    public static Map getAppinfoBySdk() {
        try {
            // The SDK class and method are resolved by name at run time. Any reflection failure or
            // exception from the call is rethrown through D.e.
            Class<?> clz = Class.forName("kd.bos.open.res.util.ResourceClientUtil");
            Method method = clz.getDeclaredMethod("findResourceClientInfo");
            Object data = method.invoke(null);
            return beanToMap(data);
        } catch (Exception e) {
            throw D.e(e);
        }
    }


    public static boolean checkNewAppInfoExist() {
        return MetadataDao.getIdByNumber("res_pub_thirdapp_apply", MetaCategory.Form) != null;
    }

    //将对应bean转为map
    private static Map<String, Object> beanToMap(Object data) {

        Map<String, Object> appInfo = new HashMap<>();
        if (data == null) {
            throw new KDBizException(ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。", "PublicResourceUtil_0", "isc-iscb-platform-core", new Object[0]));
        }
        try {
            for (Map.Entry<String, String> entry : KEY_METHOD_MAP.entrySet()) {
                // getDeclaredMethod sees only methods declared on the bean's own class, not
                // inherited ones; a missing getter ends in D.e.
                Method method = data.getClass().getDeclaredMethod(entry.getValue());
                appInfo.put(entry.getKey(), method.invoke(data));
            }
            if (appInfo.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。", "PublicResourceUtil_0", "isc-iscb-platform-core", new Object[0]));
            }
            return appInfo;
        } catch (Exception e) {
            throw D.e(e);
        }
    }

    public static boolean isMatchEnvironment(DynamicObject apply) {
        String curTenantId = RequestContext.get().getTenantId();
        String curAccountId = RequestContext.get().getAccountId();
        // Both ids must equal the current request's values exactly, with case-sensitive string
        // comparison.
        return curTenantId.equals(apply.getString("tenantid")) && curAccountId.equals(apply.getString("accountid"));
    }

    public static Map<String, Object> queryDataByGet(String api, Map<String, Object> param) {
        return queryDataByGet(api, param, NetUtil.TIMEOUT);
    }

    public static Map<String, Object> queryDataByGet(String api, Map<String, Object> param, int TIMEOUT) {
        Reader reader = innerQueryByGet(api, param, TIMEOUT);
        return getResultData(reader);
    }

    public static List<Map<String, Object>> queryListByGet(String api, Map<String, Object> param) {
        Reader reader = innerQueryByGet(api, param, NetUtil.TIMEOUT);
        return getResultRows(reader);
    }

    private static Reader innerQueryByGet(String api, Map<String, Object> param, int TIMEOUT) {
        Map<String, Object> appInfo = getAppInfo();
        String serverUrl = D.s(appInfo.get("server_url"));
        // Guarantees one slash between base and api, so a server_url of "svc" becomes "svc/"
        // before the api path is appended.
        serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        String url = serverUrl + api;
        // Defaults go in first, and the caller's keys then overwrite values while keeping key
        // order. Param {pageNo: 3, code: "x"} gives pageSize=200, pageNo=3, code=x in that order.
        LinkedHashMap<String, Object> queryParam = new LinkedHashMap<>(getDefaultParams());
        if (param != null && !param.isEmpty()) {
            queryParam.putAll(param);
        }
        // The signature covers the query string in that order. The query values are then merged
        // into the same map as the signing fields, and "parameters" lists the signed key names in
        // signing order, e.g. "pageSize,pageNo,code".
        Map<String, Object> params = getParams(appInfo, getQueryString(queryParam));
        params.putAll(queryParam);
        params.put("parameters", StringUtil.join(queryParam.keySet(), ","));

        // Signing fields and query values all travel as form-encoded URL parameters of the GET,
        // with no body and a 30-second-style timeout taken from the caller.
        url = HttpUtil.mergeToURL(url, HttpUtil.xFormEncode(params));//url连接拼接字符处理
        String charset = "utf-8";
        Reader reader = NetUtil.httpAccess(url, null, charset, null, "GET", TIMEOUT);
        return reader;
    }


    /**
     * 下载图片
     */
    public static InputStream downloadImage(String api, Map<String, Object> param) {
        Map<String, Object> appInfo = getAppInfo();
        String serverUrl = D.s(appInfo.get("server_url"));
        serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        String url = serverUrl + api;
        // For downloads the signature covers the JSON text of the body rather than a query string,
        // and the signed map is sent as HTTP headers. The body is serialized again from the same
        // map for the request bytes.
        Map<String, Object> headers = getHeaders(appInfo, param);
        headers.put("Accept", "application/octet-stream");
        HttpConnectionDecorator decorator = new HttpConnectionDecorator(new HashMap<String, Object>(), headers);
        byte[] bs = JSON.toJSONString(param).getBytes(StandardCharsets.UTF_8);
        return NetUtil.httpAccess(url, "POST", bs, "application/json", decorator, NetUtil.TIMEOUT);
    }

    private static Map<String, Object> getDefaultParams() {
        Map<String, Object> queryParam = new LinkedHashMap<>(2);
        queryParam.put("pageSize", DEFAULT_PAGE_SIZE);
        // Page numbering starts at 1.
        queryParam.put("pageNo", 1);
        return queryParam;
    }


    public static Map<String, Object> getParams(Map<String, Object> appInfo, String queryString) {
        // The timestamp is formatted in the default time zone to whole seconds. The signed text is
        // queryString + timestamp + nonce with no separators, and HMAC-SHA256 is keyed by the
        // publickey value. The random UUID nonce makes two signatures in the same second differ.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = sdf.format(new Date());
        String signatureNonce = UUID.randomUUID().toString();
        String value = queryString + timestamp + signatureNonce;
        String signature;
        try {
            signature = ShaSignUtils.HMACSHA256StrByKey(value, D.s(appInfo.get("publickey")));
        } catch (Exception e) {
            throw D.e(e);
        }
        // appId and user both carry the app number, and accountId is taken from server_accountid
        // rather than accountid.
        Map<String, Object> header = new LinkedHashMap<>(16);
        String appNumber = D.s(appInfo.get("number"));
        header.put("appId", appNumber);
        header.put("timestamp", timestamp);
        header.put("signature", signature);
        header.put("signatureNonce", signatureNonce);
        header.put("user", appNumber);
        header.put("usertype", "UserName");
        header.put("Content-Type", "application/json");
        header.put("accountId", D.s(appInfo.get("server_accountid")));
        return header;
    }

    /**
     * 按参数插入顺序拼接查询字符串，用于签名
     */
    private static String getQueryString(LinkedHashMap<String, Object> queryParam) {
        if (queryParam == null || queryParam.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : queryParam.entrySet()) {

            // Keys and values are joined raw, without URL encoding: {pageSize=200, pageNo=1} gives
            // "pageSize=200&pageNo=1", and a null value appends "null".
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    private static List<Map<String, Object>> getResultRows(Reader reader) {
        try {
            String result = NetUtil.readText(reader);
            Map<String, Object> res = (Map<String, Object>) Script.parseJson(result);
            // The status must be true by D.x's rules; otherwise the whole parsed response is
            // formatted into the error. The finally block closes the reader whether parsing
            // succeeds or throws.
            if (!D.x(res.get("status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("校验获取的云端数据失败，原因是:%s", "PublicResourceUtil_3", "isc-iscb-platform-core", new Object[0]), res));
            }
            // Rows are read from the "rows" entry nested inside the response's "data" object.
            return (List<Map<String, Object>>) ((Map<String, Object>) res.get("data")).get("rows");
        } finally {
            DbUtil.close(reader);
        }
    }

    private static Map<String, Object> getResultData(Reader reader) {
        try {
            String result = NetUtil.readText(reader);
            Map<String, Object> res = (Map<String, Object>) Script.parseJson(result);
            if (!D.x(res.get("status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("校验获取的云端数据失败，原因是:%s", "PublicResourceUtil_3", "isc-iscb-platform-core", new Object[0]), res));
            }
            // Returns the response's "data" object as parsed, without copying.
            return (Map<String, Object>) res.get("data");
        } finally {
            DbUtil.close(reader);
        }
    }

    public static Map<String, Object> getHeaders(Map<String, Object> appInfo, Map<String, Object> body) {
        // The JSON text of the body serves as the signing string in place of a query string.
        String s = JSON.toJSONString(body);
        return getParams(appInfo, s);
    }

    public static boolean checkAppInfo() {
        Map<String, Object> appInfo = getAppInfo();
        if (appInfo == null) {
            return false;
        }
        return true;
    }
}
