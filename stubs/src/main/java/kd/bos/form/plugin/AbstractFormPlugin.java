package kd.bos.form.plugin;

import kd.bos.form.IFormView;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.form.plugin.AbstractFormPlugin，表单插件的基类，持有所在的表单视图。 */
public abstract class AbstractFormPlugin implements IFormPlugin {

    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
