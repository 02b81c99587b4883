package kd.bos.form;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.form.OpenStyle，表单的打开样式。 */
public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
