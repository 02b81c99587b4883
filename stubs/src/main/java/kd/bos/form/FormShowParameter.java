package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.form.FormShowParameter，打开一个表单所需的参数。 */
public class FormShowParameter {

    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private String formId;
    private String caption;
    private String serviceAppId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private Map<String, Object> customParams = new HashMap<String, Object>();

    public String getPageId() {
        return pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = new HashMap<String, Object>(customParams);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
