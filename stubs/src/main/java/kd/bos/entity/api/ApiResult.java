package kd.bos.entity.api;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.api.ApiResult，OpenAPI 自定义服务的返回结果（成功标志、错误码、消息、数据）。 */
public class ApiResult {

    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.setSuccess(true);
        r.setErrorCode("0");
        r.setData(data);
        return r;
    }

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.setSuccess(false);
        r.setErrorCode("1");
        r.setMessage(message);
        return r;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
