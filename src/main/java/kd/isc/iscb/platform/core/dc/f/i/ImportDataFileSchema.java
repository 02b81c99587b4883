/*
 * Turns an import job's file schema, trigger and target meta into a DefaultDataCopyConsumer,
 * gathering everything in the constructor: target connection, judge (candidate key) fields for the
 * main entity and each entry, target fields grouped by entry, save actions, batch size, mode and
 * an optional compiled target script. Judge fields are computed lazily and cached, and a single
 * pass over the schema's fields fills both the main list and the entry map. The consumer's target
 * error logging is routed to the job's fail log.
 */
package kd.isc.iscb.platform.core.dc.f.i;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.dc.f.DataFileAction;
import kd.isc.iscb.platform.core.dc.f.DataFileJobLogger;
import kd.isc.iscb.platform.core.dc.f.DataFileSchema;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.dc.meta.DefaultDataCopyConsumer;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

public class ImportDataFileSchema extends DataFileSchema {

    private DataCopyConsumer consumer;
    private List<String> judgeFields;
    /**
     * Maps each entry name to its judge fields, filled as a side effect of selectJudgeFields.
     */
    private Map<String, List<String>> entryJudgeFields = new HashMap<String, List<String>>();
    private Map<String, Set<String>> targetFields = new HashMap<String, Set<String>>();

    /**
     * Set only when exactly one main judge field exists.
     */
    private String judgeField;

    /**
     * Field initializers run after the super constructor and before the constructor body, so
     * getBatchSize in the body sees this flag.
     */
    private boolean isTraceAll = trigger.getBoolean("trace_all");

    public ImportDataFileSchema(DynamicObject jobObj, final ImportDataFileJob importDataFileJob) {
        super(jobObj, DataFileAction.IMPORT);

        // Arguments are evaluated left to right, so the judge fields are resolved before the
        // target fields are collected; that step throws IscBizException when no key is configured.
        consumer = new DefaultDataCopyConsumer(meta, getTargetConnection(), getTargetJudgeFields(), getTargetActions(),
                D.s(fileschema.get("proxy_user")), getTargetFields(), getBatchSize(), getMode(), null, getTargetScript(),
                null, null, importDataFileJob.getCounter()) {
            @Override
            public void saveTargetErrorLog(Throwable error, Map<String, Object> tar) {
                DataFileJobLogger.writeFailLog(tar, importDataFileJob, error);
            }

        };
    }

    public DataCopyConsumer getConsumer() {
        return consumer;
    }

    /**
     * A SERVICE target is exempt from the candidate key requirement in initJudgeFields.
     */
    public boolean targetIsService() {
        return "SERVICE".equals(meta.get("type"));
    }

    private int getBatchSize() {
        if (trigger != null) {
            // Examples: a value read as 200 stays 200, -5 becomes 1 and 0 stays 0; with trace_all
            // any value becomes 1, and a null trigger also gives 1.
            int batchSize = D.i(trigger.get("batch_size"));
            if (batchSize < 0 || isTraceAll())
                batchSize = 1;
            return batchSize;
        }

        return 1;
    }

    private Script getTargetScript() {
        // tar_script_tag takes precedence over tar_script; the compiled script sees the job's
        // attachment list as "files".
        String tarScriptStr = D.s(fileschema.get("tar_script_tag"));
        if (tarScriptStr == null)
            tarScriptStr = D.s(fileschema.get("tar_script"));

        if (tarScriptStr != null) {
            Map<String, Object> ctx = new HashMap<String, Object>();
            compositeContext(ctx);
            return IscScript.compile(tarScriptStr, ctx);
        }
        return null;
    }

    private void compositeContext(Map<String, Object> ctx) {
        ctx.put("files", getFiles());
    }

    private List<Map<String, Object>> getFiles() {
        return AttachmentUtil.getAttachmentPanelList("isc_import_file_job", job.getPkValue(), "import_file_pane");
    }

    private DefaultDataCopyConsumer.Mode getMode() {
        // The mode text must name a Mode constant exactly; Enum.valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException for null.
        return DefaultDataCopyConsumer.Mode.valueOf(D.s(fileschema.get("mode")));
    }

    private ConnectionWrapper getTargetConnection() {
        // Unboxing throws NullPointerException if the meta has no group_id.
        long dataSourceId = (Long) meta.get("group_id");
        long dbLink = DataSource.get(dataSourceId).getDbLink();
        return ConnectionManager.getConnection(dbLink);
    }

    private List<String> getTargetActions() {
        ArrayList<String> target_actions = new ArrayList<String>(2);
        for (DynamicObject i : fileschema.getDynamicObjectCollection("target_actions")) {
            String action = D.s(i.getString("tar_action_number"));
            if (action != null)
                target_actions.add(action);
        }
        // With no action configured, the target defaults to a single _SAVE.
        if (target_actions.isEmpty())
            target_actions.add(TableAction._SAVE.name());
        return target_actions;
    }

    public List<String> getJudgeFields() {
        if (judgeFields == null)
            initJudgeFields();
        return judgeFields;
    }

    /**
     * initJudgeFields is guarded by judgeFields being null, so repeated calls do not recompute.
     */
    public String getJudgeField() {
        initJudgeFields();
        return judgeField;
    }

    private Map<String, List<String>> getTargetJudgeFields() {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        // Calling getJudgeField first also fills entryJudgeFields, which putAll copies in next;
        // the main entity uses key "$" and gets a singleton list when it has one judge field.
        String jf = getJudgeField();
        map.put("$", jf != null ? Collections.singletonList(jf) : getJudgeFields());
        map.putAll(entryJudgeFields);
        return map;
    }

    /**
     * 按实体分组收集目标字段：字段名含'.'时以首个'.'之前的部分为分录名，否则归入主实体（键为空字符串）。
     * 例如 {'':['number'],'entryentity':['assistant','name',...]}
     */
    private Map<String, Set<String>> getTargetFields() {
        // Target fields split at the first '.' but judge fields split at the last:
        // "entryentity.sub.name" is registered here as "sub.name" under "entryentity", yet becomes
        // judge field "name" of entry "entryentity.sub". A name starting with '.' goes whole to
        // the main entity.
        DynamicObjectCollection inputCollection = fileschema.getDynamicObjectCollection("fields");
        for (DynamicObject obj : inputCollection) {
            String input_field = D.s(obj.get("field"));
            if (input_field != null) {
                int i = input_field.indexOf('.');
                if (i > 0)
                    registerTargetField(input_field.substring(0, i), input_field.substring(i + 1));
                else
                    registerTargetField("", input_field);
            }
        }
        // The returned map is a read-only view of targetFields; the sets inside it stay mutable.
        return Collections.unmodifiableMap(targetFields);
    }

    private void registerTargetField(String table, String field) {
        // LinkedHashSet keeps the configured order and drops repeated fields.
        Set<String> fields = targetFields.computeIfAbsent(table, k->{
            Set<String> ss = new LinkedHashSet<>();
            return ss;
        });
        fields.add(field);
    }


    private void initJudgeFields() {
        if (judgeFields == null) {
            selectJudgeFields();

            initJudgeField();

            // Entry-only keys leave the main list empty, which fails here unless the target is a
            // service; the list is then sorted in natural String order.
            if (judgeFields.size() == 0 && !targetIsService()) {
                throw new IscBizException(ResManager.loadKDString("数据导入方案没有指定用于判断数据是否存在所需的候选键。", "ImportDataFileSchema_0","isc-iscb-platform-core", new Object[0]));
            }

            Collections.sort(judgeFields);
        }
    }

    private void selectJudgeFields() {
        judgeFields = new ArrayList<String>();
        DynamicObjectCollection input_collection = fileschema.getDynamicObjectCollection("fields");
        for (DynamicObject obj : input_collection) {
            String input_field = obj.getString("field");
            if (input_field != null) {
                int i = input_field.lastIndexOf('.');
                if (i > 0) {
                    setEntryJudgeField(obj, input_field, i);
                }
                else
                    setMainJudgeField(obj, input_field);
            }
        }
    }

    private void initJudgeField() {
        if (judgeField == null && judgeFields.size() == 1)
            judgeField = judgeFields.get(0);
    }

    /**
     * Only fields flagged is_judge_key are kept, each one once.
     */
    private void setMainJudgeField(DynamicObject obj, String input_field) {
        if (D.x(obj.get("is_judge_key")) && input_field != null)
            if (judgeFields.contains(input_field))
                return;
            else
                judgeFields.add(input_field);
    }

    /**
     * Repeated entry judge fields are kept once, and an entry's list is created on its first judge
     * field.
     */
    private void setEntryJudgeField(DynamicObject obj, String tar_field, int i) {
        if (D.x(obj.get("is_judge_key"))) {
            String entry = tar_field.substring(0, i);
            String field = tar_field.substring(i + 1);
            List<String> fields = entryJudgeFields.computeIfAbsent(entry, k->{
                List<String> nfields = new ArrayList<String>(2);
                return nfields;
            });
            if (fields.contains(field))
                return;
            fields.add(field);
        }
    }

    public boolean isTraceAll() {
        return isTraceAll;
    }
}
