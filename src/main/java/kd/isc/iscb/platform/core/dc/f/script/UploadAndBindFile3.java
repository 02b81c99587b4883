/*
 * Exposes the uploadAndBindFile3 script function, which uploads a file and links it to an
 * attachment field on one entry row of an existing bill. call parses the arguments into
 * EntryParams, loads the bill, confirms the target entry row exists, then uploads the bytes. It
 * then generates an attachment id that bindField uses both for a new bd_attachment record and for
 * the row's field reference, before saving the bill. The caller gets back the file URL, that
 * attachment id and the uid it passed in.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 系统集成平台/新版数据中心
 *   UploadAndBindFile3
 *
 */
public class UploadAndBindFile3 extends UploadAndBindFile {

    @Override
    public String name() {
        return "uploadAndBindFile3";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        EntryParams params = new EntryParams(args);
        
        DynamicObject bill = BusinessDataServiceHelper
                .loadSingle(params.getPk(), params.getEntityName());

        DynamicObjectCollection rows = bill.getDynamicObjectCollection(params.getEntryname());
        // The entry row is checked before the upload, so a missing row throws without sending the
        // file to the server.
        checkEntryIsExit(params, rows);

        String url = FileUtil.uploadFileToServer(name(), params.getContent(), params.getFilename(),
                params.getAppid(), params.getFormId(), params.getPk());
        // One id serves as both the bd_attachment primary key and the fbasedataid stored on the
        // row, which is what ties the two records together.
        long id = IDService.get().genLongId();
        bindField(bill, params, url, id);

        // 返回文件链接、附件id及uid
        Map<String, Object> result = new HashMap<>(3);
        result.put("url", url);
        result.put("id", id);
        result.put("uid", params.getUid());
        return result;
    }

    /**
     * Matching uses equals on the entry key and the row's primary-key object, so both must agree
     * in type as well as value; a Long 5 and a String "5" do not match.
     */
    private void checkEntryIsExit(EntryParams params,DynamicObjectCollection rows) {
        int exit = 0;
        for (DynamicObject row : rows) {
            if (params.getEntrypk().equals(row.getPkValue())) {
                exit = 1;
                break;
            }
        }
        if (exit == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString(
                    "上传附件失败，id为%1$s的单据%2$s中不存在分录主键为%3$s的分录",
                    "UploadAndBindFile3_1", "isc-iscb-platform-core", new Object[0]),
                    params.getPk(), params.getEntityName(), params.getEntrypk()));
        }
    }

    private void bindField(DynamicObject bill, EntryParams params, String url, long id) {
        try {
            // The attachment record is saved first, then the row reference is added, then the bill
            // is saved. A failure in any of the three steps, including an entry field that is not
            // a multi-basedata collection, is rethrown as one binding error naming the file and
            // the field.
            attachToField(params, url, id);
            setAttachmentRef(bill, id, params);
            ConnectorUtil.save(bill);
        } catch (Exception e) {
            throw new IscBizException(
                    String.format(ResManager.loadKDString("文件(%1$s)绑定附件字段(%2$s)失败", "FileUtil_10",
                            "isc-iscb-platform-core", new Object[0]), params.getFilename(), params.getEntryfield()),
                    e);
        }
    }

    private void setAttachmentRef(DynamicObject bill, long attachId, EntryParams params) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(params.getEntryname());
        for (DynamicObject row : rows) {
            if (!params.getEntrypk().equals(row.getPkValue())) {
                continue;
            }
            // Only the first row whose key matches receives the reference; the cast requires the
            // configured entry field to hold multi-basedata values.
            MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) row
                    .get(params.getEntryfield());
            DynamicObject obj = collection.addNew();
            obj.set("fbasedataid", attachId);
            break;
        }
    }

    /**
     * 绑定关系到字段
     *
     * @param url
     * @param id
     */
    private void attachToField(final EntryParams params, final String url, final long id) {
        final DynamicObject attachment = BusinessDataServiceHelper
                .newDynamicObject("bd_attachment");
        attachment.set("id", id);
        attachment.set("name", params.getFilename());
        attachment.set("status", "B");
        // Size is recorded as the byte length of the uploaded content.
        attachment.set("size", params.getContent().length);
        attachment.set("url", url);
        attachment.set("type", FileUtil.parseFileType(params.getFilename()));
        attachment.set("uid", params.getUid());
        attachment.set("creator", RequestContext.get().getCurrUserId());
        attachment.set("createtime", D.t(new Date()));
        attachment.set("tempfile", "1");
        // A fresh random UUID gives each attachment record its own number.
        attachment.set("number", UUID.randomUUID().toString());
        attachment.set("description", "");

        SaveServiceHelper.save(new DynamicObject[] { attachment });
    }
}
