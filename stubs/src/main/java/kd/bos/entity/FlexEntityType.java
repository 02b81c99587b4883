package kd.bos.entity;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.FlexEntityType，弹性域数据的类型。 */
public class FlexEntityType extends BasedataEntityType {

    public FlexEntityType() {
    }

    public FlexEntityType(String name) {
        super(name);
    }
}
