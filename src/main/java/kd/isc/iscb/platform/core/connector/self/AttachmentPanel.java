/*
 * Binds temporary attachments to an attachment panel. It creates one bos_attachment row per temp
 * record, linked by bill type, bill id and panel key, then deletes the temps. Unlike
 * AttachmentField, no id is set on the new rows.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * 单据附件面板上的附件（bos_attachment）
 */
public class AttachmentPanel extends Attachment {

    public AttachmentPanel(String entity, String panelKey) {
        super(entity, panelKey);
    }

    @Override
    protected void bindTemps(DynamicObject bill, List<DynamicObject> temps) {
        List<DynamicObject> list = new ArrayList<DynamicObject>(temps.size());
        List<Object> tempIds = new ArrayList<Object>(temps.size());
        for (DynamicObject temp : temps) {
            DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            att.set("fbilltype", entity);
            att.set("finterid", String.valueOf(bill.getPkValue()));
            att.set("fattachmentpanel", key);
            att.set("fattachmentname", fileName(temp));
            att.set("fextname", extName(temp));
            att.set("fattachmentsize", temp.get("bytes"));
            // The temp record's url is stored as the panel row's file id.
            att.set("ffileid", temp.getString("url"));
            att.set("fdescription", temp.getString("desc"));
            // Each row gets a fresh 32-character hex uid, made from a random UUID with the dashes
            // removed.
            att.set("fuid", UUID.randomUUID().toString().replace("-", ""));
            att.set("fcreatemen", creator(temp));
            att.set("fcreatetime", createTime(temp));
            att.set("fmodifytime", new Date());
            list.add(att);
            tempIds.add(temp.getPkValue());
        }
        // Saving comes before deleting, so a save that throws leaves the temps in place for the
        // listed ids.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        DeleteServiceHelper.delete(TEMP_ENTITY, new QFilter[]{new QFilter("id", "in", tempIds)});
    }
}
