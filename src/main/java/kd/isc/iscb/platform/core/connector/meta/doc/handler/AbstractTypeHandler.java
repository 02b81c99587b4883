/*
 * Base for metadata-document handlers: handle creates a fresh map, fills the header lines from the
 * metadata record, then merges in each builder returned by the subclass's getEntryBuilders, in
 * list order. Because of putAll, a builder's key replaces any earlier value under the same key,
 * whether it came from the header or from an earlier builder.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.meta.doc.Const;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.EntryInfoBuilder;
import kd.isc.iscb.util.dt.D;

public abstract class AbstractTypeHandler implements TypeHandler {

    @Override
    public Map<String, Object> handle(DynamicObject meta) {
        Map<String, Object> info = new HashMap<>();
        setBasicInfo(info, meta);
        setEntryInfos(info, meta);
        return info;
    }

    private void setEntryInfos(Map<String, Object> info, DynamicObject meta) {
        for (EntryInfoBuilder entryInfoBuilder : getEntryBuilders()) {
            // Each builder receives the same meta and contributes whole keys such as a table list.
            info.putAll(entryInfoBuilder.build(meta));
        }
    }

    protected abstract List<EntryInfoBuilder> getEntryBuilders();

    private void setBasicInfo(Map<String, Object> info, DynamicObject meta) {
        info.put("title", ResManager.loadKDString("集成对象信息","AbstractTypeHandler_0","isc-iscb-platform-core"));
        info.put("type", String.format(ResManager.loadKDString("元数据类型：%s", "AbstractTypeHandler_9","isc-iscb-platform-core"), Const.TYPES.valueOf(D.s(meta.get("type"))).getName()));
        // The meta record must have a group, since its name is read without a null check.
        DynamicObject source = (DynamicObject) meta.get("group");
        info.put("source", String.format(ResManager.loadKDString("数据源：%s", "AbstractTypeHandler_2","isc-iscb-platform-core"), D.s(source.get("name"))));
        info.put("number", String.format(ResManager.loadKDString("编码：%s", "AbstractTypeHandler_3","isc-iscb-platform-core"), D.s(meta.get("number"))));
        info.put("name", String.format(ResManager.loadKDString("元数据名称：%s", "AbstractTypeHandler_4","isc-iscb-platform-core"), D.s(meta.get("name"))));
        // full_name, table_name and remark are formatted without D.s, so a missing value appears
        // as the text null.
        info.put("full_name", String.format(ResManager.loadKDString("全名：%s","AbstractTypeHandler_5","isc-iscb-platform-core"), meta.get("full_name")));
        info.put("table_name", String.format(ResManager.loadKDString("数据表：%s","AbstractTypeHandler_6","isc-iscb-platform-core"), meta.get("table_name")));
        info.put("remark", String.format(ResManager.loadKDString("备注：%s","AbstractTypeHandler_7","isc-iscb-platform-core"), meta.get("remark")));
        // The view SQL line is added only for VIEW metadata.
        if ("VIEW".equals(D.s(meta.get("type")))) {
            info.put("sql", String.format(ResManager.loadKDString("视图sql：%s", "AbstractTypeHandler_8","isc-iscb-platform-core"), meta.get("view_sql_tag")));
        }
    }


}
