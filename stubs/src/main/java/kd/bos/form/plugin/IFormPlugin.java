package kd.bos.form.plugin;

import kd.bos.form.IFormView;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.form.plugin.IFormPlugin，表单插件，宿主打开表单时把表单视图交给它。 */
public interface IFormPlugin {

    void setView(IFormView view);
}
