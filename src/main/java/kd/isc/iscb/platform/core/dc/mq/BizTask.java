/*
 * Records bill data pushed from a message queue as a task row for one subscriber, then replays
 * that data into the subscriber's target system. create stores the payload and returns the saved
 * row. start hands the row to LightTaskManager, which runs execute inside a trace and saves the
 * row whether execute succeeds or fails. execute takes the first record, runs the subscriber's
 * pre-handle script and default values over it, and keeps only the subscribed fields. It then
 * calls doBizAction once for each configured action whose filter matches. Candidate-key fields are
 * grouped by entry path and passed along as judge fields.
 */
package kd.isc.iscb.platform.core.dc.mq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.e.Filter;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.trace.TraceTask;

public class BizTask {
    private static final String FIELD = "field";
    private static final String FIELDS = "fields";
    private static final String STATE = "state";
    private static final String ENTITY_ISC_MQ_BILL_DATA_TASK ="isc_mq_bill_data_task";


    /**
     * Builds a task in state "C" for the subscriber and its data source group, saves it, and
     * returns the row as loaded back from storage rather than the in-memory object.
     */
    public static DynamicObject create(Long subscriberId, List<Object> value){
        DynamicObject subscriber = BusinessDataServiceHelper.loadSingle(subscriberId, "isc_mq_bill_data_sub");
        DynamicObject data_source = subscriber.getDynamicObject("group");

        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_MQ_BILL_DATA_TASK);
        long id = newId();
        task.set("id",id);
        task.set("number", Hash.mur24(id));
        task.set("subscriber", subscriber);
        task.set("data_source", data_source);
        task.set("created_time", new Timestamp(System.currentTimeMillis()));
        task.set("state", "C");

        // "data" holds a short display copy cut by StringUtil.trim to 50. "data_tag" holds the
        // full fastjson text, which is what execute parses later.
        String json = Json.toString(value, true);
        task.set("data", StringUtil.trim(json, 50));
        // WriteMapNullValue keeps keys whose value is null, so decorateData's containsKey check
        // still sees them and does not apply a default over an explicit null.
        String json2 = JSON.toJSONString(value,SerializerFeature.PrettyFormat,SerializerFeature.WriteMapNullValue);
        task.set("data_tag", json2);
        Util.save(task);
        task = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_MQ_BILL_DATA_TASK);
        return task;
    }

    private static long newId() {
        return IDService.get().genLongId(RequestContext.get().getTenantId(), ENTITY_ISC_MQ_BILL_DATA_TASK);
    }


    private static final Log logger = LogFactory.getLog(BizTask.class);

    static {
        // Runs once when the class is loaded, before any pre-handle script is compiled in
        // executeScript.
        Functions.init();
    }

    /**
     * Runs asynchronously, and the LightTask id is the task's primary key. The row is saved in the
     * finally block, so a failed run still persists state "F" and its stack trace.
     */
    public static void start(final DynamicObject task) {
        LightTaskManager.submit(new LightTask() {
            @Override
            public String getId() {
                return task.getPkValue().toString();
            }

            @Override
            public void run() {
                try {
                    TraceStack.run(TraceType.XMQB, task, new TraceTask() {
                        @Override
                        public void run() {
                            BizTask.execute(task);
                        }
                    });
                    // Set only when execute returns normally, so failed tasks keep no disposed
                    // time.
                    task.set("disposed_time", new java.sql.Timestamp(System.currentTimeMillis()));
                } catch (Exception e) {
                    saveErrorLog(task, e);
                } finally {
                    Util.save(task);
                }
            }
        });
    }

    /**
     * Only the first record of the parsed list is processed. Any exception thrown here, including
     * the IllegalArgumentException from setValue, reaches start and marks the task failed.
     */
    private static void execute(DynamicObject task) {
        long subscriberId = D.l(task.get("subscriber_id"));
        DynamicObject subscriber = BusinessDataServiceHelper.loadSingle(subscriberId, "isc_mq_bill_data_sub");

        List<Map<String, Object>> dataList = (List) JSON.parse(D.s(task.get("data_tag")));
        // A missing or empty payload such as "[]" ends as state "N" through a NOP response, with
        // judgefields cleared.
        if (CollectionUtils.isEmpty(dataList)) {
            task.set("judgefields", null);
            saveSuccessLog(task, new Response("null", SaveDataType.NOP, null));
            return;
        }

        long metaId = D.l(subscriber.get("meta_data_id"));
        DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(metaId, "isc_metadata_schema");
        String entity = meta.getString("full_name");
        Map<String, Object> data = dataList.get(0);
        Map<String, List<String>> judgeFields = prepareJudgeFields(subscriber);
        // The record is changed in place before judge values and projection are taken, so fields
        // set by the script or by defaults are included in both.
        decorateData(subscriber, Collections.singletonList(data));
        saveJudgeFieldsValue(task, data, judgeFields);
        // From here on, filters and doBizAction see only the projected map, not the raw record.
        Map<String, Object> tar = filterValues(data, subscriber.getDynamicObjectCollection(FIELDS));

        DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache(subscriber.getLong("group_id"), "isc_data_source", "id, dblink");
        Map<String, Filter> actionMap = prepareFilterAndAction(subscriber, tar);
        // One connection serves every action and is closed after the loop.
        try (ConnectionWrapper cn = ConnectionManager.getConnection(dataSource.getLong("dblink_id"))) {
            for (Map.Entry<String, Filter> entry : actionMap.entrySet()) {
                String action = entry.getKey();
                Filter filter = entry.getValue();
                // A null filter means the action runs unconditionally. Each result overwrites
                // state and result, so the last action in comparator order decides what the task
                // finally shows.
                if (filter == null || filter.matches(tar)) {
                    Response response = cn.getFactory().doBizAction(cn, entity, tar, judgeFields, Collections.singletonList(action), null);
                    saveSuccessLog(task, response);
                } else {
                    // The reason is put into the shared projected map, so actions that run later
                    // receive "$reason" in their data.
                    tar.put("$reason", ResManager.loadKDString("推送的数据不满足过滤条件，故忽略。","BizTask_4", "isc-iscb-platform-core"));
                    saveSuccessLog(task, new Response(null, SaveDataType.NOP, null));
                }
            }
        }
    }

    /**
     * Joins the main-entity candidate-key values with " | " and keeps the first 180 characters.
     * For example, keys number and org with values "A01" and "1001" give "A01 | 1001". Keys on
     * entries are ignored here.
     */
    private static void saveJudgeFieldsValue(DynamicObject task, Map<String, Object> data, Map<String, List<String>> judgeFields) {
        StringBuilder sb = new StringBuilder();
        // 订阅没有主实体的候选键时没有"$"
        List<String> list = judgeFields.getOrDefault("$", Collections.emptyList());
        for (String field : list) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(D.s(data.get(field)));
        }
        task.set("judgefields", sb.length() > 180 ? sb.substring(0, 180) : sb.toString());
    }

    /**
     * Subscribed fields that are missing from the source still appear in the result with a null
     * value. Keys that are not subscribed are dropped.
     */
    private static Map<String, Object> filterValues(Map<String, Object> src, DynamicObjectCollection collection) {
        Map<String, Object> tar = new HashMap<>();

        for (DynamicObject o : collection) {
            String fieldName = o.getString(FIELD);
            setValue(src, tar, fieldName);
        }
        return tar;
    }

    /**
     * Splits the path at the first '.' and recurses. For example, with "entries.qty" and a source
     * list of two entry maps, the result gets a two-element list, and each element holds only its
     * qty. Nested maps are shared through computeIfAbsent, so several subfields of one entry merge
     * into the same target map.
     */
    private static void setValue(Map<String, Object> src, Map<String, Object> tar, String fieldName) {
        int index = fieldName.indexOf('.');
        if (index < 0) {
            tar.put(fieldName, src.get(fieldName));
        } else {
            String entry = fieldName.substring(0, index);
            String subField = fieldName.substring(index + 1);
            Object subSrc = src.get(entry);
            if (subSrc == null) {
                tar.put(entry, null);
            } else {
                if (subSrc instanceof List) {
                    setEntryValue(tar, entry, subField, (List<Map<String, Object>>) subSrc);
                } else if (subSrc instanceof Map) {
                    Object tarMap = tar.computeIfAbsent(entry, k -> new HashMap<String, Object>());
                    setValue((Map<String, Object>) subSrc, (Map<String, Object>) tarMap, subField);
                } else {
                    // A scalar found where a dotted path expects a list or map is rejected, which
                    // fails the whole task.
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("字段%1$s数据格式不合法，应为list或map，实际上是%2$s","BizTask_2", "isc-iscb-platform-core"), fieldName, subSrc.getClass().getSimpleName()));
                }
            }
        }
    }

    /**
     * Creates the target list once, index-aligned with the source list, so later subfields of the
     * same entry fill the same maps by position.
     */
    private static void setEntryValue(Map<String, Object> tar, String entry, String subField, List<Map<String, Object>> src) {
        Object tarEntry = tar.get(entry);
        if (tarEntry == null) {
            tarEntry = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < src.size(); i++) {
                ((List<Map<String, Object>>) tarEntry).add(new HashMap<String, Object>());
            }
            tar.put(entry, tarEntry);
        }
        for (int i = 0; i < src.size(); i++) {
            Map<String, Object> m = src.get(i);
            setValue(m, ((List<Map<String, Object>>) tarEntry).get(i), subField);
        }
    }

    /**
     * Only fields flagged as candidate keys are collected. The split uses the last '.', unlike
     * setValue, so "entries.sub.code" is stored under "entries.sub" as "code", and top-level keys
     * go under "$".
     */
    private static Map<String, List<String>> prepareJudgeFields(DynamicObject subscriber) {
        Map<String, List<String>> judgeFields = new HashMap<>();
        for (DynamicObject item : subscriber.getDynamicObjectCollection(FIELDS)) {
            String field = item.getString(FIELD);
            int index = field.lastIndexOf('.');
            if (D.x(item.get("candidate_key"))) {
                saveJudgeFields(judgeFields, field, index);
            }
        }
        return judgeFields;
    }

    private static void saveJudgeFields(Map<String, List<String>> judgeFields, String field, int index) {
        if (index < 0) {
            innerGetJudgeFields(judgeFields, "$", field);
        } else {
            String entryKey = field.substring(0, index);
            innerGetJudgeFields(judgeFields, entryKey, field.substring(index + 1));
        }
    }

    /**
     * Appends in subscriber field order, and duplicate field names are kept.
     */
    private static void innerGetJudgeFields(Map<String, List<String>> judgeFields, String key, String field) {
        List<String> fields = judgeFields.get(key);
        if (fields == null) {
            fields = new ArrayList<>();
            fields.add(field);
            judgeFields.put(key, fields);
        } else {
            fields.add(field);
        }
    }

    /**
     * With no operations configured, a single unconditional _SAVE action is used. Text from '/'
     * onward is dropped, so "audit/x" becomes "audit". A repeated action name keeps the filter of
     * its last occurrence. With the comparator, "save" (length 4) runs before "audit" (length 5).
     */
    private static Map<String, Filter> prepareFilterAndAction(DynamicObject subscriber, Map<String, Object> data) {
        // actions ordered by name length, ties broken by name so distinct actions are kept
        Map<String, Filter> action = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                if (s1 == null) {
                    return 1;
                } else {
                    int diff = s1.length() - s2.length();
                    return diff != 0 ? diff : s1.compareTo(s2);
                }
            }
        });
        DynamicObjectCollection operations = subscriber.getDynamicObjectCollection("operations");
        if (CollectionUtils.isEmpty(operations)) {
            action.put(TableAction._SAVE.name(), null);
        } else {
            for (DynamicObject item : operations) {
                String operation = item.getString("operation");
                if (StringUtil.isEmpty(operation)) {
                    continue;
                }
                // Each condition is parsed separately, and the projected data is passed to the
                // parser.
                Filter filter = FilterUtil.parseFilter(item.getString("condition"), data);
                int index = operation.indexOf('/');
                action.put(index >= 0 ? operation.substring(0, index) : operation, filter);
            }
        }
        return action;
    }

    /**
     * The script runs before defaults, so a default fills a key only when neither the incoming
     * data nor the script has set it.
     */
    private static void decorateData(DynamicObject subscriber, List<Map<String, Object>> dataList) {
        for (Map<String, Object> data : dataList) {
            String script = getScript(subscriber);
            if (script != null) {
                executeScript(data, script);
            }
            for (DynamicObject item : subscriber.getDynamicObjectCollection(FIELDS)) {
                String field = item.getString(FIELD);
                String defaultValue = D.s(item.get("default_value"));
                if (!data.containsKey(field) && defaultValue != null) {
                    data.put(field, defaultValue);
                }
            }
        }
    }

    /**
     * The caller ignores the returned value. The script has effect only by changing the map it
     * receives as "$data". It is compiled again on every call.
     */
    private static Object executeScript(Object data, String script) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("$data", data);
        Object value = Script.compile(script).eval(ctx);
        return value;
    }

    /**
     * The tagged script takes precedence, and prehandle_script is used only when the tag yields
     * null.
     */
    private static String getScript(DynamicObject subscriber) {
        String script = D.s(subscriber.getString("prehandle_script_tag"));
        if (script == null) {
            script = D.s(subscriber.getString("prehandle_script"));
        }
        return script;
    }

    /**
     * A NOP response gives state "N", and any other type gives "S". The response text is kept as
     * the result.
     */
    private static void saveSuccessLog(DynamicObject task, Response response) {
        task.set(STATE, SaveDataType.NOP == response.getType() ? "N" : "S");
        task.set("result", response.toString());
    }

    /**
     * stack_trace gets DataCopyTask.trim's version of the trace. The full text goes to
     * stack_trace_tag only when it is longer than 290 characters.
     */
    private static void saveErrorLog(DynamicObject task, Exception e) {
        String trace = StringUtil.toString(e);
        task.set(STATE, "F");
        task.set("stack_trace", DataCopyTask.trim(trace));
        task.set("stack_trace_tag", trace.length() > 290 ? trace : null);
    }
}
