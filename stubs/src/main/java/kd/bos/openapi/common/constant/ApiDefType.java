package kd.bos.openapi.common.constant;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.openapi.common.constant.ApiDefType，OpenAPI 2.0 服务的定义方式（存在 openapi_customapi.apideftype）。 */
public enum ApiDefType {
    JAVA("0"), WSDL("1");

    private final String code;

    ApiDefType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
