/*
 * Lets one entity customise export: it names the entity it serves, supplies extra records to
 * export alongside a record, and names fields to leave out.
 */
package kd.isc.iscb.platform.core.dts.handler.export;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 用于指定导出引用对象和排除的字段
 */
public interface ExportHandler {


    /**
     * 返回插件对应的实体名字
     */
    String getEntityName();

    /**
     * 返回 需要额外关联的（不是基础资料/枚举类型的） 单据
     */
    List<DynamicObject> getInDirectRefs(DynamicObject obj);


    /**
     * 返回导出时需要排除的字段，默认不排除
     */
    default Set<String> getExcludedFields() {
        return Collections.emptySet();
    }
}
