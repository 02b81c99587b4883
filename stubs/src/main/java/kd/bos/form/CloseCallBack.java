package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.form.CloseCallBack，子表单关闭时回调哪个插件、带哪个动作标识。 */
public class CloseCallBack {

    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }
}
