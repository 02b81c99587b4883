/*
 * Base class for binding already uploaded temporary attachments to a bill. bind loads each temp
 * record by id, skips ids that have no record, and hands the records it found to a subclass, which
 * creates the permanent attachment rows. The helpers derive the file name, extension, creator and
 * creation time from a temp record, preferring user-supplied values.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 把集成写入的临时附件（isc_attachment_temp，由 SelfAttachmentOutputStream 上传）绑定到单据：
 * 附件面板见 AttachmentPanel，附件字段见 AttachmentField。
 */
public abstract class Attachment {

    static final String TEMP_ENTITY = "isc_attachment_temp";

    protected final String entity;
    protected final String key;

    protected Attachment(String entity, String key) {
        this.entity = entity;
        this.key = key;
    }

    /**
     * @param bill 单据
     * @param pks  临时附件的ID；已绑定过的附件（临时附件不存在）跳过
     */
    public void bind(DynamicObject bill, List<Object> pks) {
        List<DynamicObject> temps = new ArrayList<DynamicObject>(pks.size());
        for (Object pk : pks) {
            long id = D.l(pk);
            // Runs one query per id. The field list limits loading to the fields the helpers and
            // subclasses read.
            DynamicObject temp = BusinessDataServiceHelper.loadSingle(TEMP_ENTITY,
                    "id,name,type,url,bytes,desc,state,createtime,usr_def_create_time,usr_def_creator",
                    new QFilter[]{new QFilter("id", "=", id)});
            // Both subclasses delete the temps after binding, so skipping instead of failing makes
            // a repeat bind with the same ids do nothing.
            if (temp != null) {
                temps.add(temp);
            }
        }
        // Subclasses are never called with an empty list.
        if (!temps.isEmpty()) {
            bindTemps(bill, temps);
        }
    }

    protected abstract void bindTemps(DynamicObject bill, List<DynamicObject> temps);

    protected static String fileName(DynamicObject temp) {
        return temp.getString("name");
    }

    protected static String extName(DynamicObject temp) {
        String type = temp.getString("type");
        // A stored type takes precedence. Otherwise the extension is the text after the last dot:
        // "report.v2.pdf" gives "pdf", and a name without a dot gives null.
        if (type != null) {
            return type;
        }
        String name = temp.getString("name");
        int i = name == null ? -1 : name.lastIndexOf('.');
        return i < 0 ? null : name.substring(i + 1);
    }

    protected static Object creator(DynamicObject temp) {
        String creator = temp.getString("usr_def_creator");
        // Uses the current user when no creator was recorded. A recorded creator is converted to a
        // long id.
        return creator == null ? RequestContext.get().getCurrUserId() : D.l(creator);
    }

    protected static Object createTime(DynamicObject temp) {
        Object time = temp.get("usr_def_create_time");
        // Prefers the user-defined creation time over the record's own createtime.
        return time == null ? temp.get("createtime") : time;
    }
}
