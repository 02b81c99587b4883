package kd.bos.entity.api;

import java.util.Map;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.api.WebApiContext，一次 OpenAPI 1.x 请求的 URL、URL 参数和请求体。 */
public class WebApiContext {

    private String requestURL;
    private Map<String, Object> queryString;
    private Map<String, Object> data;

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public Map<String, Object> getQueryString() {
        return queryString;
    }

    public void setQueryString(Map<String, Object> queryString) {
        this.queryString = queryString;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
