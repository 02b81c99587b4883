/*
 * Splits an absolute URL into protocol, domain, path and query string, then splits the domain into
 * host and port. All of this happens once in the constructor, and the getters only return the
 * stored pieces. The query string is also turned into a map through Util.initUrlParamMap. The map
 * stays empty when there is no query.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 地址信息包含协议，域名,路径,参数
 * <p>
 * http://gateway.example/test/path?code=1
 * 其中gateway.example是域名部分，/test/path是路径，?号右边是参数
 * </p>
 */
public class UrlItem {

    private static final String PROTOCOL_TAG = "://";

    /**
     * 完整路径
     */
    private String url;

    /**
     * 协议
     */
    private String protocol;

    /**
     * 域名
     */
    private String domain;

    /**
     * 请求路径，不包含参数
     */
    private String path;


    /**
     * 请求参数
     */
    private String queryParamStr;

    /**
     * ip地址
     */
    private String ip;

    /**
     * 端口号
     */
    private int port;

    /**
     * queryParamStr参数转换为map
     */
    private Map<String, Object> queryParamMap = new LinkedHashMap<>();

    public UrlItem(String url) {
        checkUrl(url);
        this.url = url;
        // checkUrl guarantees that "://" is present, so the split yields two parts. The limit
        // keeps any later "://" inside the rest.
        String[] split = url.split(PROTOCOL_TAG, 2);
        this.protocol = split[0];
        String subUrl = split[1];
        int start = subUrl.indexOf('/');
        int query = subUrl.indexOf('?');
        if (query >= 0 && query < start) {
            start = -1;
        }
        if (start >= 0) {
            this.domain = subUrl.substring(0, start);
            subUrl = subUrl.substring(start);
            int end = subUrl.indexOf('?');
            // subUrl now starts with '/', so a '?' can only sit at index 1 or later. "/a/b?x=1"
            // gives path /a/b and query x=1.
            if (end > 0) {
                this.path = subUrl.substring(0, end);
                this.queryParamStr = subUrl.substring(end + 1);
                this.queryParamMap = Util.initUrlParamMap(this.queryParamStr);
            } else {
                this.path = subUrl;
            }
        } else {
            int end = subUrl.indexOf('?');
            if (end >= 0) {
                this.domain = subUrl.substring(0, end);
                this.queryParamStr = subUrl.substring(end + 1);
                this.queryParamMap = Util.initUrlParamMap(this.queryParamStr);
            } else {
                this.domain = subUrl;
            }
        }

        //端口配置的支持
        initIpAndPort();
    }

    private void initIpAndPort() {
        try {
            // Splits at the first colon, so "host:8080" gives ip host and port 8080. Without a
            // colon, or if the port conversion throws, ip is the whole domain and port is -1.
            int index = domain.indexOf(':');
            if (index >= 0) {
                this.ip = domain.substring(0, index);
                this.port = D.i(domain.substring(index + 1));
            } else {
                this.ip = domain;
                this.port = -1;
            }
        } catch (Throwable e) {
            this.ip = domain;
            this.port = -1;
        }
    }

    public String getIp() {
        return ip;
    }

    /**
     * Returns -1 when the URL gave no port.
     */
    public int getPort() {
        return port;
    }

    private void checkUrl(String url) {
        if (StringUtil.isEmpty(url)) {
            throw new IscBizException(ResManager.loadKDString("传入的url不允许为空", "UrlItem_0", "isc-iscb-platform-core", new Object[0]));
        }
        if (!url.contains(PROTOCOL_TAG)) {
            throw new IscBizException(ResManager.loadKDString("url不完整，需包含完整协议头", "UrlItem_1", "isc-iscb-platform-core", new Object[0]));
        }
    }

    public String getUrl() {
        return url;
    }

    public String getUrlPrefix() {
        return this.protocol + PROTOCOL_TAG + this.domain;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getDomain() {
        return domain;
    }

    public String getPath() {
        return path;
    }

    public String getQueryParamStr() {
        return queryParamStr;
    }

    public Map<String, Object> getQueryParamMap() {
        return queryParamMap;
    }
}
