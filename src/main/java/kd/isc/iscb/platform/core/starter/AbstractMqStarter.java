/*
 * Runs one integration call per incoming MQ message and records each delivery as a row of
 * isc_mq_starter_log. startService builds the row from the message and derives its id from the
 * starter type, appid, entity, operation, boid and message id. It then checks stored rows to tell
 * a first delivery from a repeat. A first delivery runs the subclass's start inside a trace and
 * saves state S with the result. A repeat saves state N without calling start, and an exception
 * saves state F with the error text.
 */
package kd.isc.iscb.platform.core.starter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.connector.s.IDUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * Subclasses supply start, which does the work for one message map, and getStarterType, whose name
 * fills the function field and whose number key names the entry holding the scheme number.
 */
public abstract class AbstractMqStarter {

    private static final String FIELD_MESSAGE_TAG = "message_tag";
    private static final String FIELD_MESSAGE = "message";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_DETAIL_TAG = "detail_tag";
    private static final String FIELD_DETAIL = "detail";
    private static final String FIELD_STATE = "state";
    private static final String FIELD_BOID = "boid";
    private static final String FIELD_OPERATION = "operation";
    private static final String FIELD_ENTITY = "entity";
    private static final String FIELD_FUNCTION = "function";
    private static final String FIELD_APPID = "appid";
    private static final String ISC_MQ_STARTER_LOG = "isc_mq_starter_log";
    private static final String FIELD_ID = "id";

    protected static final Log LOGGER = LogFactory.getLog(AbstractMqStarter.class);

    public abstract Object start(Map<String, Object> message);

    abstract public StarterType getStarterType();

    /**
     * 消息启动服务
     *
     * @param messageId
     * @param message
     * @param ack
     */
    public final void startService(String messageId, Map<String, Object> message, MessageAcker ack) {
        // Built before the try so that the catch can still save this row as failed.
        DynamicObject log = generateLog(messageId, message);
        try {
            boolean isNew = generateId(log, messageId, message);
            handleMessage(log, isNew, message);
        } catch (Exception e) {
            saveLog(log, null, e);
        } finally {
            // Acking in finally means a message that failed validation or execution is still
            // acked; the failure is kept only in the saved row.
            ack(messageId, ack);
        }
    }

    /**
     * 处理消息
     *
     * @param log
     * @param isNew
     * @param message
     */
    private void handleMessage(final DynamicObject log, Boolean isNew, final Map<String, Object> message) {
        // A repeat is only recorded as ignored (state N) under the next free id; start is not
        // called again.
        if (!isNew) {
            saveIgnoreLog(log);
            return;
        }
        // The trace is keyed by the starter type name and the log row id.
        TraceStack.run(TraceType.IMQC, D.s(log.get(FIELD_FUNCTION)), log.getLong(FIELD_ID), new TraceTask() {
            @Override
            public void run() {
                Object result = start(message);
                // Only reached when start returns normally, so a state S row always carries
                // start's own result.
                saveLog(log, result, null);
            }
        });
    }

    /**
     * 消息应答
     *
     * @param messageId
     * @param ack
     */
    private void ack(String messageId, MessageAcker ack) {
        // 应答
        if (ack != null) {
            ack.ack(messageId);
        }
    }

    /**
     * 生成消息ID
     *
     * @param log
     * @param messageId
     * @param data
     * @return
     */
    private boolean generateId(DynamicObject log, String messageId, Map<String, Object> data) {
        // The entry holding the scheme number differs per starter type, so its key comes from the
        // type.
        String numberKey = getStarterType().getNumberKey();
        String apiNumber = D.s(data.get(numberKey));
        String appId = D.s(data.get(FIELD_APPID));
        String entity = D.s(data.get(FIELD_ENTITY));
        String operation = D.s(data.get(FIELD_OPERATION));
        String boid = D.s(data.get(FIELD_BOID));

        // 确认对象信息是否存在
        Assert.notNull(apiNumber, String.format(ResManager.loadKDString("方案编码[%s]不能为空.",
                "AbstractMqStarter_6", "isc-iscb-platform-core", new Object[0]), numberKey));
        Assert.notNull(appId, ResManager.loadKDString("应用ID[appid]不能为空.",
                "AbstractMqStarter_2", "isc-iscb-platform-core", new Object[0]));
        Assert.notNull(entity, ResManager.loadKDString("实体编码[entity]不能为空.",
                "AbstractMqStarter_3", "isc-iscb-platform-core", new Object[0]));
        Assert.notNull(operation, ResManager.loadKDString("操作[operation]不能为空."
            , "AbstractMqStarter_4", "isc-iscb-platform-core", new Object[0]));
        Assert.notNull(boid, ResManager.loadKDString("单据id[boid]不能为空.",
                "AbstractMqStarter_5", "isc-iscb-platform-core", new Object[0]));

        String function = getStarterType().name();

        // The seed id comes from the type, the five fields and the message id joined with commas;
        // innerGenerateId may move it past occupied ids.
        long id = D.l(IDUtil.newIerpID(String.join(",", function, appId, entity, operation, boid, messageId)));

        return innerGenerateId(log, function, appId, entity, operation, boid, id);
    }

    private boolean innerGenerateId(DynamicObject log, String function, String appId, String entity, String operation, String boid, long id) {
        DynamicObject queryInfo = QueryServiceHelper.queryOne(ISC_MQ_STARTER_LOG, "function,appid,entity,operation,boid", new QFilter[]{new QFilter(FIELD_ID, "=", id)});
        boolean isNew;

        // 验证id是否重复或者记录查询不到
        if (queryInfo != null) {
            // A stored row with the same five fields means a repeat; a row with other fields means
            // the seed id belongs to another message. Either way the seed id is taken, so both
            // branches move on.
            if (equalsFields(function, appId, entity, operation, boid, queryInfo)) {
                isNew = false;
                // 查询新id
                id = findUniqueId(function, appId, entity, operation, boid, id);
            } else {
                isNew = true;
                // 查询新id
                id = findUniqueId(function, appId, entity, operation, boid, id);
            }
        } else {
            // 根据msgId生成id查询不到, 则是新的
            isNew = true;
        }

        log.set(FIELD_ID, id);
        return isNew;
    }

    /**
     * 生成唯一id
     *
     * @param function
     * @param appId
     * @param entity
     * @param operation
     * @param boid
     * @param id
     * @return
     */
    private long findUniqueId(String function, String appId, String entity, String operation, String boid, long id) {
        // Starts one past the seed. The loop only skips ids whose row has the same five fields,
        // and stops at the first id with no row or a row of another message. Example: seed 500 and
        // 501 hold matches and 502 is empty, so 502 is returned.
        id += 1;

        while (isDuplicateMessage(id, function, appId, entity, operation, boid)) {
            id += 1;
        }

        return id;
    }

    /**
     * 判断消息是否重复 存在则重复，否则非重复
     *
     * @param id
     * @param function
     * @param appId
     * @param entity
     * @param operation
     * @param boid
     * @return
     */
    private boolean isDuplicateMessage(long id, String function, String appId, String entity, String operation, String boid) {
        DynamicObject queryInfo = QueryServiceHelper.queryOne(ISC_MQ_STARTER_LOG, "function,appid,entity,operation,boid", new QFilter[]{new QFilter(FIELD_ID, "=", id)});

        if (queryInfo == null) {
            return false;
        }

        return equalsFields(function, appId, entity, operation, boid, queryInfo);
    }

    /**
     * 判断指定字段是否相同
     *
     * @param function
     * @param appId
     * @param entity
     * @param operation
     * @param boid
     * @param queryInfo
     * @return
     */
    private boolean equalsFields(String function, String appId, String entity, String operation, String boid, DynamicObject queryInfo) {
        // The message values sit left of equals and are non-null after generateId's checks; a null
        // stored value simply fails the comparison.
        return function.equals(queryInfo.getString(FIELD_FUNCTION))
                && appId.equals(queryInfo.getString(FIELD_APPID))
                && entity.equals(queryInfo.getString(FIELD_ENTITY))
                && operation.equals(queryInfo.getString(FIELD_OPERATION))
                && boid.equals(queryInfo.getString(FIELD_BOID));
    }

    /**
     * 保存记录
     *
     * @param log
     * @param result
     * @param e
     */
    private void saveLog(DynamicObject log, Object result, Exception e) {
        try {
            if (e == null) {
                // 设置成功状态
                log.set(FIELD_STATE, "S");
                String s = D.s(result);
                // Results over 150 characters are shortened for detail and kept whole in
                // detail_tag. For example, a 400-character result fills both fields, a
                // 40-character one only detail.
                if (s != null && s.length() > 150) {
                    log.set(FIELD_DETAIL, StringUtil.trim(s, 150));
                    log.set(FIELD_DETAIL_TAG, s);
                } else {
                    log.set(FIELD_DETAIL, s);
                }
            } else {
                // 设置失败状态
                log.set(FIELD_STATE, "F");
                String s = StringUtil.toString(e);
                // Failures always fill both fields: a short form in detail and the full error text
                // in detail_tag.
                log.set(FIELD_DETAIL, StringUtil.trim(s, 150));
                log.set(FIELD_DETAIL_TAG, s);
            }
            SaveServiceHelper.save(new DynamicObject[]{log});
        } catch (Exception e1) {
            // Save errors are only logged, so a failed save never stops startService from reaching
            // its ack.
            LOGGER.warn("failed to save isc_mq_starter_log", e1);
        }

    }

    /**
     * 忽略消息记录
     *
     * @param log
     */
    private void saveIgnoreLog(DynamicObject log) {
        try {
            // 设置忽略状态
            log.set(FIELD_STATE, "N");
            SaveServiceHelper.save(new DynamicObject[]{log});
        } catch (Exception e) {
            LOGGER.warn("failed to save isc_mq_starter_log", e);
        }
    }

    /**
     * 生成消息记录
     *
     * @param messageId
     * @param data
     * @return
     */
    private DynamicObject generateLog(String messageId, Map<String, Object> data) {
        // Fields are copied as given; validation happens later in generateId, so a row with empty
        // fields can still be saved as failed.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ISC_MQ_STARTER_LOG);
        log.set("messageid", messageId);
        log.set(FIELD_FUNCTION, getStarterType().name());
        log.set(FIELD_APPID, D.s(data.get(FIELD_APPID)));
        log.set(FIELD_ENTITY, D.s(data.get(FIELD_ENTITY)));
        log.set(FIELD_OPERATION, D.s(data.get(FIELD_OPERATION)));
        log.set(FIELD_BOID, D.s(data.get(FIELD_BOID)));
        log.set(FIELD_NUMBER, D.s(data.get(getStarterType().getNumberKey())));
        log.set("received_time", D.t(System.currentTimeMillis()));

        // 截取消息....
        log.set(FIELD_MESSAGE, StringUtil.trim(Json.toString(data), 50));
        log.set(FIELD_MESSAGE_TAG, Json2.toString(data));

        return log;
    }

}
