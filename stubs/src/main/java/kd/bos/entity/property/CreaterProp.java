package kd.bos.entity.property;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.CreaterProp，创建人字段（引用 bos_user）。 */
public class CreaterProp extends UserProp {

    public CreaterProp() {
    }

    public CreaterProp(String name) {
        super(name);
    }
}
