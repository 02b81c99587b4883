package kd.isc.iscb.platform.core.connector.ischub.triggerInfo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 可被事件触发的方案类型的信息
 */
public interface TriggerInfo {

    /** 方案的元数据编码 */
    String getTriggerType();

    /** 方案类型的简写 */
    String getAbstractType();

    /** 方案监听的事件源集成对象（isc_metadata_schema） */
    DynamicObject getSrcSchema(long triggerId);
}
