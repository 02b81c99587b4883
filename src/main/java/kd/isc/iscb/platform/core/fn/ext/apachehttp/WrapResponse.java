/*
 * Turns an Apache HTTP response into a result map for scripts. A status from 200 to 399 yields a
 * map with the headers, the decoded body text and the status code. Any other status raises a
 * server error that carries the body, the URL without its query string, and the code. The body is
 * gunzipped when the entity declares gzip or x-gzip encoding.
 */
package kd.isc.iscb.platform.core.fn.ext.apachehttp;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.misc.NetUtil;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.util.EntityUtils;

public class WrapResponse implements ResponseHandler<Map<String, Object>> {
    /**
     * The URL is used only in the error raised for a failing status.
     */
    private String url;

    public WrapResponse(String url) {
        this.url = url;
    }

    @Override
    public Map<String, Object> handleResponse(HttpResponse response) throws IOException {
        int code = response.getStatusLine().getStatusCode();
        if (code >= 200 && code < 400) {
            Map<String, Object> returns = new HashMap<String, Object>(4);
            Map<String, Object> headerMap = initHeaderMap(response.getAllHeaders());
            returns.put("headers", headerMap);
            returns.put("result", getContent(response));
            returns.put("responseCode", code);
            return returns;
        }
        throw CommonError.UNKNOWN_SERVER_ERROR.create(getContent(response), trimURL(url), String.valueOf(code));
    }

    // 转map
    public Map<String, Object> initHeaderMap(Header[] allHeaders) {
        // Each header name maps to its value. When a name repeats, the last value wins, and a null
        // name is stored under the empty string.
        Map<String, Object> headerMap = new HashMap<String, Object>(allHeaders.length);
        for (Header header : allHeaders) {
            String headerName = header.getName() == null ? "" : header.getName();
            headerMap.put(headerName, header.getValue());
        }
        return headerMap;
    }

    private static String trimURL(String url) {
        if (url != null) {
            int i = url.indexOf('?');
            if (i > 0) {
                url = url.substring(0, i);
            }
        }
        return url;
    }

    /**
     * GZIP解压缩
     */
    public String getContent(HttpResponse response) throws IOException {
        HttpEntity resEntity = response.getEntity();
        // A response without an entity yields null as the result, both in the map and in the error
        // message.
        if (resEntity == null)
            return null;
        Header respHeader = resEntity.getContentEncoding();

        if (respHeader != null && isGzipType(respHeader)) {
            GzipDecompressingEntity gzipEntity = new GzipDecompressingEntity(resEntity);
            InputStream in = gzipEntity.getContent();
            return NetUtil.readText(in);
        } else {
            return EntityUtils.toString(resEntity);
        }
    }

    private boolean isGzipType(Header respHeader) {
        return "gzip".equalsIgnoreCase(respHeader.getValue()) || "x-gzip".equalsIgnoreCase(respHeader.getValue());
    }
}
