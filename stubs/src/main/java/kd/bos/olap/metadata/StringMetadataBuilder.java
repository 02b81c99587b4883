package kd.bos.olap.metadata;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.olap.metadata.StringMetadataBuilder，读数据时把维度成员表示为其名称（文本）。 */
public class StringMetadataBuilder {

    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    public Object buildMember(String memberName) {
        return memberName;
    }
}
