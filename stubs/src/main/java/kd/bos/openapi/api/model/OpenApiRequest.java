package kd.bos.openapi.api.model;

import java.util.Map;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.openapi.api.model.OpenApiRequest，一次 OpenAPI 2.0 请求（服务、URL、URL 参数、请求体）。 */
public class OpenApiRequest<T> {

    private ServiceApiData serviceApiData;
    private String httpRequestUrl;
    private Map<String, String> httpQueryString;
    private T data;

    public ServiceApiData getServiceApiData() {
        return serviceApiData;
    }

    public void setServiceApiData(ServiceApiData serviceApiData) {
        this.serviceApiData = serviceApiData;
    }

    public String getHttpRequestUrl() {
        return httpRequestUrl;
    }

    public void setHttpRequestUrl(String httpRequestUrl) {
        this.httpRequestUrl = httpRequestUrl;
    }

    public Map<String, String> getHttpQueryString() {
        return httpQueryString;
    }

    public void setHttpQueryString(Map<String, String> httpQueryString) {
        this.httpQueryString = httpQueryString;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
