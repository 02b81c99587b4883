package kd.bos.openapi.api.model;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.openapi.api.model.ServiceApiData，被调用的 OpenAPI 2.0 服务（编码）。 */
public class ServiceApiData {

    private final String apiNumber;

    public ServiceApiData(String apiNumber) {
        this.apiNumber = apiNumber;
    }

    public String getApiNumber() {
        return apiNumber;
    }
}
