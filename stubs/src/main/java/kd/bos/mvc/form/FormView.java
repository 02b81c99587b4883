package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的表单视图 kd.bos.mvc.form.FormView。没有浏览器，
 * 它记下被要求打开（下载）的链接、显示的提示和打开的子表单，供运行者读回。
 */
public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final List<String> openedUrls = new ArrayList<String>();
    private final List<String> messages = new ArrayList<String>();
    private final List<FormShowParameter> shownForms = new ArrayList<FormShowParameter>();

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /**
     * Only records the url for getOpenedUrls to read back, whereas the host's view has the client
     * browser open it.
     */
    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    /**
     * Only records the parameter, whereas the host's view opens the form on the client.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    /** 子视图的动作（打开的链接、提示、子表单）并入本视图。 */
    @Override
    public void sendFormAction(IFormView view) {
        if (view instanceof FormView && view != this) {
            FormView child = (FormView) view;
            openedUrls.addAll(child.openedUrls);
            messages.addAll(child.messages);
            shownForms.addAll(child.shownForms);
            child.openedUrls.clear();
            child.messages.clear();
            child.shownForms.clear();
        }
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    /**
     * The duration argument is ignored in this stub.
     */
    @Override
    public void showSuccessNotification(String message, int duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        showTipNotification(message);
    }

    @Override
    public void showErrMessage(String message, String detail) {
        messages.add("error: " + message + (detail == null ? "" : "\n" + detail));
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }
}
