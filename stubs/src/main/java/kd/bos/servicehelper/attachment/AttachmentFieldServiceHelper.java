package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的附件字段服务 kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper。
 * 字段附件记在 bd_attachment（id、uid、url）；删除时删记录并删文件服务里的文件。
 */
public class AttachmentFieldServiceHelper {

    private static final String ENTITY = "bd_attachment";

    /** 按附件信息（srcAttachId/id 或 srcUId/uid）删除一个字段附件。 */
    public static void removeAttachments(String entity, String field, Map<String, Object> attachment) {
        Object id = first(attachment, "srcAttachId", "id");
        if (id != null) {
            remove(new QFilter("id", "=", id));
            return;
        }
        Object uid = first(attachment, "srcUId", "uid");
        if (uid == null) {
            throw new IllegalArgumentException("attachment has neither id nor uid: " + attachment);
        }
        remove(new QFilter("uid", "=", String.valueOf(uid)));
    }

    public static void removeAttachmentsByAttPkIds(String entity, String field, Object[] pkIds) {
        if (pkIds != null && pkIds.length > 0) {
            remove(new QFilter("id", "in", Arrays.asList(pkIds)));
        }
    }

    private static Object first(Map<String, Object> m, String k1, String k2) {
        Object v = m.get(k1);
        return v != null ? v : m.get(k2);
    }

    private static void remove(QFilter filter) {
        List<Object> ids = new ArrayList<Object>();
        FileService fs = FileServiceFactory.getAttachmentFileService();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,url", new QFilter[] { filter })) {
            ids.add(row.get("id"));
            String url = row.getString("url");
            if (url != null && fs.exists(url)) {
                fs.delete(url);
            }
        }
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter[] { new QFilter("id", "in", ids) });
        }
    }
}
