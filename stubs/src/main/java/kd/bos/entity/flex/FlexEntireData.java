package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.flex.FlexEntireData，一条弹性域数据：id 及各弹性域字段的值。 */
public class FlexEntireData {

    public enum FlexFieldDataType {
        STRING, LONG
    }

    private long id;
    private List<FlexData> flexDatas = new ArrayList<FlexData>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<FlexData> getFlexDatas() {
        return flexDatas;
    }

    public void setFlexDatas(List<FlexData> flexDatas) {
        this.flexDatas = flexDatas;
    }

    /** 一个弹性域字段的值。 */
    public class FlexData {

        private final String flexField;
        private final Object value;
        private long id;
        private FlexFieldDataType dbType = FlexFieldDataType.STRING;

        public FlexData(String flexField, Object value) {
            this.flexField = flexField;
            this.value = value;
        }

        public String getFlexField() {
            return flexField;
        }

        public Object getValue() {
            return value;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public FlexFieldDataType getDbType() {
            return dbType;
        }

        public void setDbType(FlexFieldDataType dbType) {
            this.dbType = dbType;
        }
    }
}
