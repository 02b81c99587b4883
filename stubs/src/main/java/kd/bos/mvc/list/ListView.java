package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.mvc.list.ListView，单据列表的视图，另知道列表所列单据的表单标识。 */
public class ListView extends FormView {

    private final String billFormId;

    public ListView(FormShowParameter formShowParameter, String billFormId) {
        super(formShowParameter, null);
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
