/*
 * Backs up every resource listed in a backup task's entryentity rows: each resource is loaded,
 * exported to DTS text by ExportUtil and posted through GitlabNetUtil.postFile with a JSON commit
 * message. run brackets the work with status writes to t_iscb_backup_task: B before it, C after
 * success and A on any failure. The fields current, total and success change during the loop and
 * feed the progress and summary texts. After the loop, the repository settings from GitlabParam
 * and the user's remark are saved on the task.
 */
package kd.isc.iscb.platform.core.resource.backup;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.resource.packages.ExportUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class PushJob implements Job {
    private String param;
    private String title;
    private long taskId;
    private String userRemark;
    public static final JobFactory FACTORY = new PushJobFactory();
    /**
     * Localized text naming the resource being parsed or uploaded; it is null until the first
     * resource starts.
     */
    private String current;
    private int total;
    private AtomicInteger success = new AtomicInteger(0);

    public PushJob(String title, String param) {
        this.param = param;
        this.title = title;

        // param is parsed once, here. taskId becomes the owner id, and remark is reused in commit
        // messages and saved on the task.
        Map<String, Object> paramMap = (Map<String, Object>) Json.toObject(param);
        this.taskId = D.l(paramMap.get("taskId"));
        this.userRemark = D.s(paramMap.get("remark"));
    }

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public long getOwnerId() {
        return taskId;
    }

    @Override
    public String getJobSummary() {
        String s = ResManager.loadKDString("已成功备份%s个资源到云端",
                "PushJob_1", "isc-iscb-platform-core");
        // Counts only resources whose upload call returned, since success is incremented after
        // postFile.
        return String.format(s, success.get());
    }

    @Override
    public Job.Progress getRealtimeProgress() {
        String s = ResManager.loadKDString("总共需要备份：%1$s个，已备份：%2$s个, %3$s",
                "PushJob_8", "isc-iscb-platform-core");
        // For example, total 5 and success 2, followed by current naming the third resource.
        String remark = String.format(s, total, success.get(), current);

        return new Progress(total, success.get(), remark);
    }

    @Override
    public void run() {
        try {
            // Status B is written before any work; if writing it throws, the catch below sets A.
            setStatus(BillStatus.B);
            innerRun();
            setStatus(BillStatus.C);
        } catch (Throwable t) {
            // Any Throwable, such as the missing-resource KDBizException from innerRun, resets the
            // status to A and is rethrown with the cascaded message of its cause.
            setStatus(BillStatus.A);

            String s = ResManager.loadKDString("备份失败了，原因：%s",
                    "PushJob_9", "isc-iscb-platform-core");
            throw new IscBizException(String.format(s, StringUtil.getCascadeMessage(t)), t);
        }
    }

    private void innerRun() {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "isc_res_backup_task");
        DynamicObjectCollection resources = task.getDynamicObjectCollection("entryentity");
        // Entries are processed in collection order, and total is their count.
        total = resources.size();

        for (DynamicObject res : resources) {
            SignalManager.checkCancelSignal();

            String resNumber = res.getString("res_number");
            String resName = res.getString("res_name");
            String pk = res.getString("res_pk");
            // The number of the res_type reference names the entity the resource belongs to.
            String entity = res.getDynamicObject("res_type").getString("number");
            String entityName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString();

            // The stored pk string is converted to the key form for this entity before the
            // existence check and the load.
            Object resPK = FileResourceUtil.parseResPK(pk, entity);

            // The first missing resource stops the whole job; earlier entries have already been
            // posted and counted by then.
            if (!QueryServiceHelper.exists(entity, resPK)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString(
                        "实体【%1$s】【%2$s】对应的资源ID【%3$s】编码【%4$s】不存在，不能计算其引用资源，请确保资源包所选择的资源在当前环境均存在，以便计算引用资源。",
                        "PushJob_2",
                        "isc-iscb-platform-core"), entityName, entity, resPK, resNumber));
            }

            DynamicObject object = BusinessDataServiceHelper.loadSingle(resPK, entity);
            // current is set before the export and again before the upload, so progress shows
            // which step the resource is in.
            current = String.format(ResManager.loadKDString("正在解析：【%1$s】【%2$s】", "PushJob_6",
                    "isc-iscb-platform-core"), resNumber, resName);
            String dts = ExportUtil.exportDynamicObjectToDts(object);
            current = String.format(ResManager.loadKDString("正在备份：【%1$s】【%2$s】", "PushJob_7",
                    "isc-iscb-platform-core"), resNumber, resName);
            // The commit remark loads the record again, by the raw pk string rather than by resPK.
            GitlabNetUtil.postFile(entity, pk, dts, getCommitRemark(entity, pk));

            // Incremented only after postFile returns.
            success.incrementAndGet();
        }

        // Reached only when every entry was posted; url records the target, for example URL:[host]
        // Project:[12] Branch:[main].
        GitlabParam param = GitlabParam.get();
        String url = "URL:[" + param.getDomain() + "] Project:[" + param.getProjectId() + "] Branch:["
                + param.getBranch() + ']';
        task.set("push_url", url);
        task.set("remark", userRemark);
        SaveServiceHelper.update(task);
    }

    private String getCommitRemark(String entityNumber, String pk) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
        // The message holds number, name, pk, the current user name, the user remark and the
        // entity number, serialized by Json.toString with its second argument true.
        Map<String, Object> message = new HashMap<>(4);
        message.put("number", getResNumber(object));
        message.put("name", getResName(object));
        message.put("pk", pk);
        message.put("author", RequestContext.get().getUserName());
        message.put("remark", userRemark);
        message.put("$entityname", entityNumber);
        return Json.toString(message, true);
    }

    private String getResName(DynamicObject object) {
        // Entities without a name property get the placeholder text instead of a read of name;
        // getResNumber does the same for number.
        IDataEntityProperty property = object.getDataEntityType().getProperties().get("name");
        if (property == null) {
            return ResManager.loadKDString("(无)", "PushJob_10",
                    "isc-iscb-platform-core");
        }
        return object.getString("name");
    }

    private String getResNumber(DynamicObject object) {
        IDataEntityProperty property = object.getDataEntityType().getProperties().get("number");
        if (property == null) {
            return ResManager.loadKDString("(无)", "PushJob_10",
                    "isc-iscb-platform-core");
        }
        return object.getString("number");
    }

    private void setStatus(BillStatus status) {
        // The connection is taken from TX for the ISCB route and closed in finally, so it is
        // released even when the update throws.
        Connection cn = TX.__getConnection("ISCB", false);
        String sql = "UPDATE t_iscb_backup_task set fbillstatus=? where fid=?";

        // Stores the enum name, for example B, in fbillstatus for the row whose fid is taskId.
        List<Object> values = Arrays.asList(status.name(), taskId);
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT);
        try {
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * A is written on failure, B while running and C on success; getDescription gives each a
     * localized label.
     */
    public static enum BillStatus {
        A {
            @Override
            public String getDescription() {
                return ResManager.loadKDString("暂存", "PushJob_3", "isc-iscb-platform-core");
            }
        },
        B {
            @Override
            public String getDescription() {
                return ResManager.loadKDString("备份中", "PushJob_4", "isc-iscb-platform-core");
            }
        },
        C {
            @Override
            public String getDescription() {
                return ResManager.loadKDString("备份成功", "PushJob_5", "isc-iscb-platform-core");
            }
        },;

        public abstract String getDescription();
    }
}
