package kd.bos.metadata.dao;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.metadata.dao.MetadataDao，读表单的设计元数据。
 * 本环境的表单即宿主实体模型中的实体，元数据 id 就是实体标识；表单上的附件面板为：
 * 单据（非基础资料）的标准附件面板 attachmentpanel，以及 bos_attachment 中该表单附件用到的面板。
 */
public class MetadataDao {

    /** 标准单据模板上的附件面板标识。 */
    private static final String STANDARD_ATTACHMENT_PANEL = "attachmentpanel";

    /** 表单的元数据 id，宿主没有该表单时为 null。 */
    public static String getIdByNumber(String number, MetaCategory category) {
        return OrmEngine.has(number) ? number : null;
    }

    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        if (category != MetaCategory.Form) {
            throw new IllegalArgumentException("Only form metadata can be read here, not " + category);
        }
        if (id == null || !OrmEngine.has(id)) {
            throw new IllegalArgumentException("Form metadata not found: " + id);
        }
        FormMetadata meta = new FormMetadata(id);
        Set<String> panels = new LinkedHashSet<String>();
        if (!(EntityMetadataCache.getDataEntityType(id) instanceof BasedataEntityType)) {
            panels.add(STANDARD_ATTACHMENT_PANEL);
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_attachment", "fattachmentpanel",
                new QFilter[]{new QFilter("fbilltype", "=", id)})) {
            String key = row.getString("fattachmentpanel");
            if (key != null && !key.isEmpty()) {
                panels.add(key);
            }
        }
        for (String key : panels) {
            meta.getItems().add(new AttachmentPanelAp(key));
        }
        return meta;
    }
}
