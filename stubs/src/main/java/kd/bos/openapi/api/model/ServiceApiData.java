package kd.bos.openapi.api.model;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.openapi.api.model.ServiceApiData，被调用的 OpenAPI 2.0 服务（编码、URL）。 */
public class ServiceApiData {

    private String apiNumber;
    private String url;

    public ServiceApiData(String apiNumber, String url) {
        this.apiNumber = apiNumber;
        this.url = url;
    }

    public String getApiNumber() {
        return apiNumber;
    }

    public String getUrl() {
        return url;
    }
}
