package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.form.IFormView，一个打开着的表单（其数据模型、要打开的链接、提示和子表单）。 */
public interface IFormView {

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    void openUrl(String url);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int duration);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showErrMessage(String message, String detail);
}
