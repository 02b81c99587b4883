package kd.bos.entity;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.BasedataEntityType，基础资料的类型（有编码 number、名称 name）。 */
public class BasedataEntityType extends MainEntityType {
    private String flexProperty;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    /** 基础资料上启用的弹性域属性标识，没有则为 null。 */
    public String getFlexProperty() {
        return flexProperty;
    }
}
