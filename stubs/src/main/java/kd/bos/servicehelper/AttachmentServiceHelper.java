package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的附件面板服务 kd.bos.servicehelper.AttachmentServiceHelper。
 * 面板附件记在 bos_attachment（fbilltype 单据、finterid 单据主键、fnumber 附件编码/uid、ffileid 文件路径），
 * 删除时连同文件服务里的文件一起删掉。
 */
public class AttachmentServiceHelper {

    private static final String ENTITY = "bos_attachment";
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** 生成附件 uid，格式同前端上传控件：rc-upload-时间戳-序号。 */
    public static String generateUid() {
        return "rc-upload-" + System.currentTimeMillis() + "-" + SEQ.incrementAndGet();
    }

    /** 删除单据上全部面板附件。 */
    public static void remove(String formId, Object pkId) {
        remove(new QFilter[] { new QFilter("fbilltype", "=", formId), new QFilter("finterid", "=", String.valueOf(pkId)) });
    }

    /** 删除单据上编码（uid）为 number 的面板附件。 */
    public static void remove(String formId, Object pkId, Object number) {
        remove(new QFilter[] { new QFilter("fbilltype", "=", formId), new QFilter("finterid", "=", String.valueOf(pkId)),
                new QFilter("fnumber", "=", String.valueOf(number)) });
    }

    private static void remove(QFilter[] filters) {
        List<Object> ids = new ArrayList<Object>();
        FileService fs = FileServiceFactory.getAttachmentFileService();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,ffileid", filters)) {
            ids.add(row.get("id"));
            String url = row.getString("ffileid");
            if (url != null && fs.exists(url)) {
                fs.delete(url);
            }
        }
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter[] { new QFilter("id", "in", ids) });
        }
    }
}
