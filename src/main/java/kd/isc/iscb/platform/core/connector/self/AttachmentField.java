/*
 * Binds temporary attachments to an attachment field. It creates one bd_attachment row per temp
 * record, with the bill type, bill id and field key, then deletes the temps. The field name passed
 * to the constructor is stored in fattachmentpanel.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据附件字段中的附件（bd_attachment）：附件的ID沿用临时附件的ID，字段取值即为这些ID
 */
public class AttachmentField extends Attachment {

    public AttachmentField(String entity, String field) {
        super(entity, field);
    }

    @Override
    protected void bindTemps(DynamicObject bill, List<DynamicObject> temps) {
        List<DynamicObject> list = new ArrayList<DynamicObject>(temps.size());
        List<Object> tempIds = new ArrayList<Object>(temps.size());
        for (DynamicObject temp : temps) {
            DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            // The new row reuses the temp record's primary key as its id, and that id's text as
            // its number.
            att.set("id", temp.getPkValue());
            att.set("number", String.valueOf(temp.getPkValue()));
            att.set("name", fileName(temp));
            att.set("type", extName(temp));
            att.set("size", temp.get("bytes"));
            att.set("url", temp.getString("url"));
            // Each attachment gets a fresh 32-character hex uid, made from a random UUID with the
            // dashes removed.
            att.set("uid", UUID.randomUUID().toString().replace("-", ""));
            att.set("status", "B");
            att.set("description", temp.getString("desc"));
            att.set("creator", creator(temp));
            att.set("createtime", createTime(temp));
            att.set("modifytime", new Date());
            att.set("fbilltype", entity);
            // The bill's primary key is stored as text, linking the row to this bill of the given
            // entity type.
            att.set("finterid", String.valueOf(bill.getPkValue()));
            att.set("fattachmentpanel", key);
            list.add(att);
            tempIds.add(temp.getPkValue());
        }
        // Saving comes before deleting, so a save that throws leaves the temps in place. The
        // delete removes exactly the ids just saved.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        DeleteServiceHelper.delete(TEMP_ENTITY, new QFilter[]{new QFilter("id", "in", tempIds)});
    }
}
