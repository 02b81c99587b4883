package kd.bos.entity.property;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.ModifierProp，修改人字段（引用 bos_user）。 */
public class ModifierProp extends UserProp {

    public ModifierProp() {
    }

    public ModifierProp(String name) {
        super(name);
    }
}
