/*
 * Lazily creates one pooled Apache HttpClient shared by all callers and uses it to send PATCH
 * requests, passing each response to WrapResponse, which turns it into a map or throws.
 */
package kd.isc.iscb.platform.core.fn.ext.apachehttp;

import java.io.IOException;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class ApacheHttpUtil {
    /**
     * The field is volatile so that the double-checked locking in getClient publishes a fully
     * built client to other threads.
     */
    private static volatile CloseableHttpClient CLIENT = null;

    // PATCH方法
    public static Map<String, Object> httpPatch(String url, String data, String charset, Map<String, Object> headers) {
        HttpPatch httpPatch = new HttpPatch(url);
        for (Map.Entry<String, Object> entry : headers.entrySet()) {
            httpPatch.setHeader(entry.getKey(), D.s(entry.getValue()));
        }
        // The body text is encoded with the caller's charset name.
        httpPatch.setEntity(new StringEntity(data, charset));
        try {
            // Because a response handler is passed, the client consumes the entity and releases
            // the pooled connection after WrapResponse returns. I/O failures are rethrown through
            // D.e.
            return getClient().execute(httpPatch, new WrapResponse(url));
        } catch (IOException e) {
            throw D.e(e);
        }
    }

    public static CloseableHttpClient getClient() {
        if (CLIENT == null) {
            synchronized (ApacheHttpUtil.class) {
                if (CLIENT == null) {
                    CLIENT = init();
                }
            }
        }
        return CLIENT;
    }

    private static CloseableHttpClient init() {
        HttpClientBuilder builder = HttpClientBuilder.create();// 创建一个httpClient的构造器
        builder.setConnectionManager(initHttpClientPool());// 设置连接池
        // Connect and read timeouts come from the system properties httpclient.connectionTimeout
        // and httpclient.readTimeout, with defaults of 3000 and 5000 ms. Waiting for a pooled
        // connection is fixed at 30000 ms.
        Integer connectionTimeout = Integer.getInteger("httpclient.connectionTimeout", 3000);// 设定连接超时时间
        Integer readTimeout = Integer.getInteger("httpclient.readTimeout", 5000);// 设定读取超时时间
        RequestConfig.Builder requestBuilder = RequestConfig.custom();
        requestBuilder.setConnectionRequestTimeout(30000);
        requestBuilder.setConnectTimeout(connectionTimeout);
        requestBuilder.setSocketTimeout(readTimeout);
        builder.setDefaultRequestConfig(requestBuilder.build());
        return builder.build(); // 创建httpClient
    }

    private static PoolingHttpClientConnectionManager initHttpClientPool() {
        PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager();
        // The pool allows at most 10 connections per route and 100 in total, and further requests
        // wait for a free connection.
        poolingHttpClientConnectionManager.setDefaultMaxPerRoute(10);
        poolingHttpClientConnectionManager.setMaxTotal(100);
        return poolingHttpClientConnectionManager;
    }

}
