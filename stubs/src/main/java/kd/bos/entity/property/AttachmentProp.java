package kd.bos.entity.property;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.AttachmentProp，附件字段：引用 bd_attachment 的多选基础资料。 */
public class AttachmentProp extends MulBasedataProp {

    public AttachmentProp() {
    }

    public AttachmentProp(String name, String table) {
        super(name, "bd_attachment", table);
    }
}
