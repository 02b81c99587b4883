package kd.bos.entity.property;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.UserProp，用户引用字段（引用 bos_user）。 */
public class UserProp extends BasedataProp {

    public UserProp() {
    }

    public UserProp(String name) {
        super(name, "bos_user");
    }
}
