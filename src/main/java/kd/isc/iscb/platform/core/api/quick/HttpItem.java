/*
 * Holds one HTTP request description (URL, header map, body text, method, charset and timeout),
 * built either from explicit values or by parsing a curl command line. The curl constructor
 * tokenizes the command with CurlTokenFinder and walks the arguments to pick out headers, body,
 * URL and method. It then joins any url-encoded body parts, defaults the method and requires that
 * a URL was found. The URL is split into parts by UrlItem on demand, and the body can be parsed
 * into a map using the format implied by the headers' content type.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.parsers.model.Model;
import kd.isc.iscb.platform.core.api.webapi.FormatType;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class HttpItem implements Model {

    private final static String SHORT_HEADER_TAG = "-H";

    private static final String LONG_HEADER_TAG = "--header";

    private static final String SHORT_BODY_TAG = "-d";

    private static final String LONG_BODY_TAG = "--data";

    private final static String SHORT_REQUEST_METHOD = "-X";

    private final static String LONG_REQUEST_METHOD = "--request";

    private static final String DATA_URLENCODE = "--data-urlencode";

    private String url;

    /**
     * Insertion order is kept, so headers come out in the order they were given or parsed.
     */
    private Map<String, Object> headers = new LinkedHashMap<>();

    private String data;

    /**
     * 字符编码
     */
    private String charset;

    private String httpMethod;

    private int timeout;

    private UrlItem urlItem;

    /**
     * Collects each --data-urlencode value. When any exist, they are joined with & and replace the
     * body.
     */
    private List<String> urlEncodedBodyItem = new ArrayList<>();

    public HttpItem() {
    }

    public HttpItem(String url, Map<String, Object> cookies,
                    Map<String, Object> headers, String data, String httpMethod,
                    int timeout, String charset) {
        this.url = url;
        this.headers = getAllHeaderProperties(cookies, headers);
        this.data = data;
        // Runs after data is assigned, because a null method defaults to GET without a body and
        // POST with one.
        initHttpMethod(httpMethod);
        this.timeout = timeout;
        this.charset = charset;
    }

    public UrlItem getUrlItem() {
        // Built from the url held at the first call and reused afterwards, so later setUrl calls
        // do not reach it.
        if (urlItem == null) {
            urlItem = new UrlItem(url);
        }
        return urlItem;
    }

    private void initHttpMethod(String httpMethod) {
        if (httpMethod != null) {
            this.httpMethod = httpMethod;
        } else {
            if (data == null) {
                this.httpMethod = "GET";
            } else {
                this.httpMethod = "POST";
            }
        }
    }

    public HttpItem(String url, Map<String, Object> cookies,
                    Map<String, Object> headers, String data, String httpMethod) {
        // Convenience form with timeout 0 and charset UTF-8.
        this(url, cookies, headers, data, httpMethod, 0, "UTF-8");
    }

    public final Map<String, Object> getAllHeaderProperties(
            Map<String, Object> cookies, Map<String, Object> headers) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Cookies are folded into one Cookie header, so {a=1, b=2} becomes "a=1;b=2". Headers are
        // added afterwards, so an explicit "Cookie" key overwrites it.
        if (cookies != null && cookies.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> e : cookies.entrySet()) {
                String name = e.getKey();
                String value = D.s(e.getValue());
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(name).append('=').append(value);
            }
            map.put("Cookie", sb.toString());
        }
        if (headers != null) {
            map.putAll(headers);
        }
        return map;
    }

    /**
     * 接受一个curl命令行构造HttpItem
     * @param curlString
     */
    public HttpItem(String curlString) {
        // 校验字符串合法性，第一个参数必须是curl
        curlString = trimAndCheck(curlString);
        List<String> validStrings = new CurlTokenFinder(curlString).find();
        for (int i = 0; i < validStrings.size(); i++) {
            String currentStr = validStrings.get(i);
            // Each flag that takes a value advances i, so the following argument is consumed as
            // that value.
            if (currentStr.equals(SHORT_HEADER_TAG) || currentStr.equals(LONG_HEADER_TAG)) {
                ++i;
                currentStr = validStrings.get(i);
                int index = currentStr.indexOf(':');
                // Rejects a header with no colon or one that starts with a colon. The name is the
                // text before the first colon and the value is the rest, so "Accept: text/plain"
                // gives "Accept" and " text/plain" before each passes through D.s.
                if (index <= 0) {
                    throw new IscBizException(String.format(ResManager.loadKDString("curl的header参数不合法:%s,应该以\":\"分割。", "HttpItem_5",
                            "isc-iscb-platform-core", new Object[0]), currentStr));
                }
                this.headers.put(D.s(currentStr.substring(0, index)),
                        D.s(currentStr.substring(index + 1)));
            } else if (currentStr.equals(DATA_URLENCODE)) {
                // This branch is tested before the --data prefix check below, because
                // "--data-urlencode" also starts with "--data".
                ++i;
                String encodedData = validStrings.get(i);
                this.urlEncodedBodyItem.add(encodedData);

            } else if (currentStr.equals(SHORT_BODY_TAG) || currentStr.startsWith(LONG_BODY_TAG)) {
                // The prefix match also takes forms such as --data-raw, and a later body argument
                // replaces an earlier one.
                ++i;
                this.data = validStrings.get(i);
            } else if (currentStr.startsWith("http") || currentStr.startsWith("https")) {
                this.url = currentStr;
            } else if (currentStr.startsWith(SHORT_REQUEST_METHOD) || currentStr.startsWith(LONG_REQUEST_METHOD)) {
                // Accepts -X POST, -XPOST, --request PUT, --request=PUT and --requestPUT. The
                // value is stored as written, with its case unchanged.
                if (currentStr.equals(SHORT_REQUEST_METHOD) || currentStr.equals(LONG_REQUEST_METHOD)) {
                    ++i;
                    this.httpMethod = validStrings.get(i);
                } else if (currentStr.startsWith(SHORT_REQUEST_METHOD)) {
                    this.httpMethod = currentStr.substring(SHORT_REQUEST_METHOD.length());
                } else {
                    String method = currentStr.substring(LONG_REQUEST_METHOD.length());
                    this.httpMethod = method.startsWith("=") ? method.substring(1) : method;
                }
            }
        }
        // The order matters here. Url-encoded parts must become the body before the method default
        // checks for a body, and the URL check runs last, after every argument has been seen.
        initDataWhenBodyIsEncoded();
        initHttpMethod(httpMethod);
        checkUrl();

    }

    private void initDataWhenBodyIsEncoded() {
        if (this.urlEncodedBodyItem.size() > 0) {
            this.data = StringUtil.join(urlEncodedBodyItem, "&");
        }
    }

    private void checkUrl() {
        if (this.url == null) {
            throw new IscBizException(ResManager.loadKDString("curl命令字符串不合法，找不到调用的url地址。", "HttpItem_2", "isc-iscb-platform-core", new Object[0]));
        }
    }

    /**
     * 去掉起止空白字符，并检查字符串是否为空以及是否以curl开头
     *
     * @param curlString
     * @return 去掉空格后的字符串
     */
    private String trimAndCheck(String curlString) {
        curlString = D.s(curlString);
        if (curlString == null) {
            throw new IscBizException(ResManager.loadKDString("传入的curl命令字符串为空。", "HttpItem_3", "isc-iscb-platform-core", new Object[0]));
        }

        // 第一个字符串必须是curl
        if (curlString.length() < 4 || !"curl".equalsIgnoreCase(curlString.substring(0, 4))) {
            // Only the first four characters are compared, case-insensitively, so "CURL ..."
            // passes.
            throw new IscBizException(ResManager.loadKDString("curl命令字符串应该以\"curl\"开头", "HttpItem_4", "isc-iscb-platform-core", new Object[0]));
        }
        return curlString;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public String getData() {
        return data;
    }

    public Map<String, Object> getDataMap() {
        if (data != null) {
            // Picks the parser from the Content-Type found in the headers. Returns null when there
            // is no body.
            return FormatType.getFormatTypeByContentType(Util.getContentType(headers)).parse(data);
        }
        return null;
    }

    public boolean isJson() {
        // A plain prefix test on the raw body, so leading whitespace makes both this and isXml
        // false.
        return data != null && data.startsWith("{");
    }

    public boolean isXml() {
        return data != null && data.startsWith("<?xml");
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        return "HttpItem{" +
                "url='" + url + '\'' +
                ", headers=" + headers +
                ", data='" + data + '\'' +
                ", httpMethod='" + httpMethod + '\'' +
                ", charset='" + charset + '\'' +
                ", timeout=" + timeout +
                '}';
    }
}
