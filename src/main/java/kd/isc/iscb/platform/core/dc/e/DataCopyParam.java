/*
 * Holds the whole runtime configuration of one data-copy run and answers as source provider,
 * target consumer and transformer at once. A constructor first resolves the schema, and where
 * given the trigger, execution or task stage, from the record it receives. init then reads the
 * settings in a fixed order: script contexts, compiled scripts, provider and consumer, error mode,
 * batch mode, event and message handlers, mutex, source decorators, and retry and log limits. The
 * provider and consumer are anonymous subclasses that call back into this object, so they share
 * its counter, its lazily opened connections and its caches. Lazily built values such as judge
 * fields, target actions, entry tables and scripts are filled in synchronized getters, and dispose
 * closes every connection opened.
 */
package kd.isc.iscb.platform.core.dc.e;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.cache.data.MicroServiceApi;
import kd.isc.iscb.platform.core.cache.data.PublishTopicSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ischub.EventRequest;
import kd.isc.iscb.platform.core.connector.ischub.HubEventBindingCache;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.EventLogExtendInfo;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.e.d.EntryCollectionType;
import kd.isc.iscb.platform.core.dc.e.d.SimpleValueType;
import kd.isc.iscb.platform.core.dc.e.d.Util;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.platform.core.dc.e.s.CompositeSourceDataDecorator;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.platform.core.dc.e.v.Evaluator;
import kd.isc.iscb.platform.core.dc.e.v.EvaluatorFactory;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.platform.core.dc.meta.AbstractDataCopyConsumer;
import kd.isc.iscb.platform.core.dc.meta.AbstractDataCopyProvider;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.platform.core.fn.ScriptFunction;
import kd.isc.iscb.platform.core.fn.ScriptFunctionManager;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.vc.ValueConversionException;
import kd.isc.iscb.platform.core.vc.ValueConversionRule;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleConfig;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.data.ValueRange;

/**
 * Source-side interface calls are forwarded to provider and target-side ones to consumer.
 * Everything else is answered from the schema, trigger, execution and task stage records held
 * here.
 */
public class DataCopyParam implements DataCopyProvider, DataCopyConsumer, DataCopyTransformer {
	private static final String FILTER_VALUE = "filter_value";
	private static final String FILTER_COMPARE = "filter_compare";
	private static final String FILTER_COLUMN = "filter_column";
	private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
	private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
	private static final String FILTER_LINK = "filter_link";

	private static final String PARAM_ENTRIES = "param_entries";
	private static final String PARAMS_ENTRYENTITY = "params_entryentity";
	private static final String NUMBER = "number";

	private static final String TABLE_NAME = "table_name";
	private static final String MASTER_TABLE_ID = "master_table_id";
	private static final String RELATION_TYPE = "relation_type";
	private static final String RELATION_MAPPING = "relation_mapping";

	private static final String FIXED_VALUE = "fixed_value";
	private static final String MAPPING_SRC_COLUMN = "mapping_src_column";
	private static final String MAPPING_TAR_COLUMN = "mapping_tar_column";
	private static final String MAPPING_ENTRIES = "mapping_entries";

	private static final String ENTITY_ISC_DATA_COPY_TASKSTAGE = "isc_data_copy_taskstage";
	private static final String ENTITY_ISC_DATA_COPY = "isc_data_copy";
	private static final String ENTITY_ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";
	private static final String ENTITY_ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
	private static final String DATA_TRIGGER_ID = "data_trigger_id";
	private static final String DATA_COPY_TRIGGER_ID = "data_copy_trigger_id";

	private static final String DATA_COPY_ID = "data_copy_id";
	private static final String DATA_SOURCE_ID = "data_source_id";
	private static final String DATA_TARGET_ID = "data_target_id";

	/**
	 * Set only when the object is built from an execution record; it stays null for trigger, task
	 * stage or schema records.
	 */
	private String executionId;
	private DynamicObject execution;
	private DynamicObject taskStage;
	/**
	 * Parsed value of the execution's source_data_tag when that JSON is not a filter, for example
	 * a list of pushed rows; null when nothing was pushed.
	 */
	private Object pushedData;
	/**
	 * Filter rows passed to a constructor or read from an execution's source_data_tag; when set,
	 * prepareFilter returns a deep copy of it instead of building a filter from schema and trigger
	 * entries.
	 */
	private List<Map<String, Object>> pushedFilter;

	/**
	 * Opened only by getThisConnection. The source and target connections are opened on first use
	 * by initSource and initTarget, unless a constructor already supplied them.
	 */
	private ConnectionWrapper this_connection;
	private ConnectionWrapper src_connection;
	private ConnectionWrapper tar_connection;
	/**
	 * The provider and consumer return this same counter through their getCounter overrides, so
	 * both count into one object.
	 */
	private Counter counter = new Counter();

	private DataCopyProvider provider;

	private DataCopyConsumer consumer;

	private DynamicObject trigger;
	private DynamicObject schema;

	/**
	 * Built by initSourceDataDecorator. It stays null when no entry tables, reference tables,
	 * reader script or timestamp field are configured.
	 */
	private SourceDataDecorator sdd;

	/**
	 * Candidate key fields of the main target table, filled lazily by initJudgeFields and then
	 * sorted. srcJudgeFields holds the matching source columns in mapping order, and judgeField
	 * holds the single identifying field when one can be chosen.
	 */
	private List<String> judgeFields;
	private List<String> srcJudgeFields;
	private String judgeField;
	/**
	 * Candidate key fields per target entry, keyed by the target column path before its last dot;
	 * only selectJudgeFields fills it.
	 */
	private Map<String, List<String>> entryJudgeFields = new HashMap<String, List<String>>();

	/**
	 * Cached by getSsid; an empty string marks a looked-up but absent value, so the lookup is not
	 * repeated.
	 */
	private Object ssid;

	private boolean breakOnError;

	private boolean rollbackOnError;

	/**
	 * Upper bound of worker threads; it is 1 without a trigger, and getThreadUBound returns 1 in
	 * debug runs whatever is stored here.
	 */
	private int thread_ubound = 1;

	/**
	 * Target fields grouped by table, where the main table uses the key "" and entries use the
	 * text before the first dot; built on first getTargetFields call.
	 */
	private Map<String, Set<String>> targetFields;

	private Map<String, Object> filter_params;

	/**
	 * True only when initBatchMode accepts every condition for writing rows in groups; event and
	 * message handler checks read it.
	 */
	private boolean batch_write_mode;
	private boolean has_source_entry_tables;
	/**
	 * Per relation alias: the entry table schema, the master field linking it to the main table,
	 * and the optional order-by text; built on first request.
	 */
	private Map<String, Triple<Schema, String, String>> source_entry_tables;
	private Map<String, Pair<Table, String>> target_entry_tables;
	private Map<String, DataType> target_properties;
	private Map<String, DataType> source_properties;

	/**
	 * Kept as an ArrayList so getTargetActions can hand out clones; null until initTargetActions
	 * runs.
	 */
	private ArrayList<String> target_actions;
	private Map<String, Object> target_actions_params;
	private DynamicObjectCollection schema_actions_entry;

	private String sourceParentField;
	private String targetParentField;
	private String defaultRootParent;
	/**
	 * Parsed root node criteria, only read when the schema sets a parent field and a non-empty
	 * root_node_creteria.
	 */
	private DataCreteria rootNodeCreteria;

	private long writeBackRuleId;

	private boolean trace_all;

	private boolean has_source_ref_tables;
	private Map<String, Pair<Schema, String>> source_ref_tables;

	private String target_data_handler;

	private Script target_script;

	private Evaluator proxy_user;

	private boolean has_dynamic_proxy_user;

	private boolean record_oid_mappings;

	private boolean record_oid_log;

	private String mapping_script_text;

	private Script mapping_script;

	private String reader_script_text;
	private Script reader_script;

	private String mutex;
	private int batchSize;

	private int retryCount;
	/**
	 * Retry waits taken from the trigger's retry_interval text, or {1, 8, 27} when none is given.
	 */
	private int[] retryIntervals;
	/**
	 * Stays 0 without a trigger or when the trigger value is not positive; otherwise at least 500.
	 */
	private int taskSize;

	private boolean supports_file_copy;
	private boolean use_src_attach_create_time;

	private ValueConversionRule attach_creator_rule;

	private boolean hasConfigTsField;
	private String timeStampField;
	private String srcDataRetrieveScriptStr;
	private Script srcDataRetrieveScript;
	/**
	 * Names bound to script functions and API proxies. srcScriptContext feeds the reader and
	 * retrieve scripts, tarScriptContext feeds the target script, and mappingScriptContext, a
	 * merge of both, feeds the mapping script.
	 */
	private Map<String, Object> srcScriptContext = new HashMap<>();
	private Map<String, Object> tarScriptContext = new HashMap<>();
	private Map<String, Object> mappingScriptContext = new HashMap<>();

	private boolean disableTrace;

	/**
	 * Integer.MAX_VALUE means unset; setMaxCount permits one change away from it.
	 */
	private int maxCount = Integer.MAX_VALUE;

	/**
	 * Limit on stored error log records: unbounded without a trigger, and 500 when the trigger
	 * gives zero or less.
	 */
	private int maxErrorLogRecordCount;

	private EventLogExtendInfo extendInfo;

	/**
	 * Hub event listeners per copy event type. When a trigger exists, every type gets an entry,
	 * even an empty list.
	 */
	private Map<DataCopyEvent.Type, List<EventRequest>> iscEventRequests = new EnumMap<DataCopyEvent.Type, List<EventRequest>>(
	        DataCopyEvent.Type.class);
	/**
	 * Only event types with configured handler rows get a key; supportsBizBatchAction relies on
	 * this through containsKey.
	 */
	private Map<DataCopyEvent.Type, List<DataCopyEvent>> event_handlers = new EnumMap<DataCopyEvent.Type, List<DataCopyEvent>>(
	        DataCopyEvent.Type.class);
	private Map<DataCopyEvent.Type, List<DataCopyMessageSender>> message_handlers = new EnumMap<DataCopyEvent.Type, List<DataCopyMessageSender>>(
	        DataCopyEvent.Type.class);

	/**
	 * Running count of bill messages, raised only through the synchronized incMessageCount.
	 */
	private int bill_message_count = 0;

	private DataCopyDebuggableResource res;

	/**
	 * setDynamicObject must run before init, because init reads the schema and trigger that
	 * setDynamicObject resolves.
	 */
	public DataCopyParam(DynamicObject obj) {
		super();
		setDynamicObject(obj);
		init();
	}

	/**
	 * The filter is stored before setDynamicObject. For an execution record,
	 * initPushedDataOrFilter then sees it and keeps it instead of parsing source_data_tag.
	 */
	public DataCopyParam(DynamicObject obj, List<Map<String, Object>> filters) {
		super();
		this.pushedFilter = filters;
		setDynamicObject(obj);
		init();
	}

	/**
	 * A non-empty map given here takes precedence over the parameter rows of task stage, execution
	 * and trigger in getFilterParams, and so also in initMutex and prepareFilter.
	 */
	public DataCopyParam(DynamicObject obj, Map<String, Object> filter_params) {
		super();
		this.filter_params = filter_params;
		setDynamicObject(obj);
		init();
	}

	/**
	 * Builds from a schema record with both connections supplied, so initSource and initTarget
	 * skip their data source lookups. Trigger and execution stay null, which selects defaults such
	 * as batch size 1, three retries, breaking on the first error and unbounded error logging.
	 */
	public DataCopyParam(DynamicObject schema, ConnectionWrapper src, ConnectionWrapper tar) {
		super();
		this.schema = schema;
		this.src_connection = src;
		this.tar_connection = tar;
		init();
	}

	/**
	 * Resolves records by the entity name of obj. An execution leads to its trigger and that
	 * trigger's schema, and also loads pushed data or filter. A task stage leads to its trigger
	 * and schema, a trigger leads to its schema, and a schema record is kept as is. Any other
	 * entity type raises IllegalArgumentException.
	 */
	private void setDynamicObject(DynamicObject obj) {
		String type = obj.getDataEntityType().getName();
		if (ENTITY_ISC_DATA_COPY_EXECUTION.equals(type)) {
			this.executionId = obj.getPkValue().toString();
			this.execution = obj;
			this.trigger = DataCopyTrigger.get(obj.getLong(DATA_COPY_TRIGGER_ID));
			this.schema = DataCopySchema.get(trigger.getLong(DATA_COPY_ID));
			initPushedDataOrFilter();
		} else if (ENTITY_ISC_DATA_COPY_TRIGGER.equals(type)) {
			this.trigger = obj;
			this.schema = DataCopySchema.get(trigger.getLong(DATA_COPY_ID));
		} else if (ENTITY_ISC_DATA_COPY.equals(type)) {
			this.schema = obj;
		} else if (ENTITY_ISC_DATA_COPY_TASKSTAGE.equals(type)) {
			this.taskStage = obj;
			this.trigger = DataCopyTrigger.get(obj.getLong(DATA_TRIGGER_ID));
			this.schema = DataCopySchema.get(trigger.getLong(DATA_COPY_ID));
		} else {
			throw new IllegalArgumentException(String.format(
			        ResManager.loadKDString("要求的参数类型必须是（isc_data_copy_execution或isc_data_copy_trigger或isc_data_copy），但参数的实际类型是（%s）。",
			        "DataCopyParam_43", "isc-iscb-platform-core", new Object[0]), type));
		}
	}

	/**
	 * Reads the execution's source_data_tag as JSON. A map whose $is_filter flag is true yields
	 * its $filter_items list as the pushed filter; any other value becomes pushed data. A filter
	 * already given to the constructor wins, and the tag is then not read at all.
	 */
	private void initPushedDataOrFilter() {
		if (pushedFilter != null) {
			return;
		}
		String data = D.s(getExecution().get("source_data_tag"));
		if (data != null) {
			Object o = JSON.parse(data);
			if (o instanceof Map && D.x(((Map<String, Object>) o).get("$is_filter"))) {
				pushedFilter = (List<Map<String, Object>>) ((Map<String, Object>) o).get("$filter_items");
			} else {
				this.pushedData = o;
				initHubExtendInfo();
			}
		}
	}

	/**
	 * Only a pushed list with exactly one row whose $event_ext_info value is a map yields extend
	 * info. A list of two rows, or a single row without that map, leaves extendInfo null.
	 */
	private void initHubExtendInfo() {
		if (pushedData instanceof List) {
			List list = (List) pushedData;
			if (list.size() == 1) {
				Map srcData = (Map) list.get(0);
				Object o = srcData.get("$event_ext_info");
				if (o instanceof Map) {
					this.extendInfo = new EventLogExtendInfo((Map) o);
				}
			}
		}
	}

	public EventLogExtendInfo getHubExtendInfo() {
		return this.extendInfo;
	}

	/**
	 * The order here matters. Script contexts must exist before initTargetScript and
	 * initSrcRetrieveScript compile against them. provider and consumer must exist before the
	 * entry-table checks and batch mode read their schemas. batchSize and batch_write_mode must be
	 * set before the event, hub and message handlers are checked against them, and the timestamp
	 * field must be read before initSourceDataDecorator queries it.
	 */
	private void init() {
		initScriptContext();

		this.thread_ubound = trigger == null ? 1 : D.i(trigger.get("thread_ubound"));
		this.target_data_handler = D.s(schema.get("target_handler"));
		initTargetScript();
		this.record_oid_mappings = D.x(schema.get("record_oid_mappings"));
		Pair<Evaluator, Boolean> p = getProxyUser(D.s(schema.get("proxy_user")));
		this.proxy_user = p.getKey();
		this.has_dynamic_proxy_user = p.getValue();
		this.record_oid_log = D.x(schema.get("record_oid_log"));
		// Recording the object id log forces full tracing, whatever the trigger's trace_all flag
		// says.
		this.trace_all = record_oid_log || (trigger != null && D.x(trigger.get("trace_all")));
		long src_schema_id = schema.getLong("source_schema_id");
		this.provider = createDataCopyProvider(src_schema_id);

		long tar_schema_id = (Long) schema.get("target_schema_id");
		this.consumer = createDataCopyConsumer(tar_schema_id);

		this.writeBackRuleId = (Long) schema.get("write_back_rule_id");

		String mode = D.s(schema.get("mode"));
		// Continuing after an error needs mode ResumeOnError and an execution record. Trigger-only
		// or schema-only runs therefore always break, for example mode ResumeOnError with a null
		// execution still gives true.
		this.breakOnError = !"ResumeOnError".equals(mode) || this.execution == null;
		// A transactional run also blocks setResumeOnError later on.
		this.rollbackOnError = "RequiresTransaction".equals(mode);
		this.supports_file_copy = schema.getBoolean("supports_file_copy");
		// Attach settings are only read when file copy is on. With a positive creator rule id this
		// opens the source and target connections during construction.
		if (this.supports_file_copy) {
			initAttachExtendInfo();
		}

		initParentField();

		initSrcRetrieveScript();

		// The tag column is preferred and the plain column is the fallback; reader, target and
		// retrieve scripts use the same fallback order.
		String mapping_script_text = D.s(schema.get("mapping_script_tag"));
		if (mapping_script_text == null) {
			mapping_script_text = D.s(schema.get("mapping_script"));
		}
		this.mapping_script_text = mapping_script_text;

		String reader_script_text = D.s(schema.get("reader_script_tag"));
		if (reader_script_text == null) {
			reader_script_text = D.s(schema.get("reader_script"));
		}
		this.reader_script_text = reader_script_text;

		// Both flags need provider, so they are computed after createDataCopyProvider.
		this.has_source_entry_tables = initHasSourceEntryTables();
		this.has_source_ref_tables = initHasSourceRefTables();
		this.schema_actions_entry = schema.getDynamicObjectCollection("target_actions");
		// A trigger value of 0 passes initBatchSize unchanged. When initBatchMode then returns
		// false, the size is raised to 1 for row-by-row writing; in batch mode it stays 0.
		initBatchSize();
		this.batch_write_mode = initBatchMode();
		if (!batch_write_mode && batchSize <= 0) {
			batchSize = 1;
		}
		initEventHandlers();
		initIscEventHandlers();

		initMessageHandlers();

		initMutex();
		initTimestempField();

		initSourceDataDecorator();

		initRetryCount();
		initMaxErrorLogRecordCount();
		initRetryIntervals();

		initTaskSize();

		// Read once here; later changes to the trigger are not seen.
		this.disableTrace = TraceUtil.isDisableTrace(this.getTrigger());

		// Runs last, because the debugger lines it registers read the decorator flags and settings
		// computed above.
		innerRegisterLine();
	}

	/**
	 * A creator rule id of zero or less, or a rule that cannot be loaded, leaves
	 * attach_creator_rule null. evalTargetAttachCreator then returns null.
	 */
	private void initAttachExtendInfo() {
		this.use_src_attach_create_time = schema.getBoolean("use_src_att_create_time");

		long attach_creator_rule_id = schema.getLong("attach_creator_rule_id");
		if (attach_creator_rule_id > 0) {
			DynamicObject attachCreatorRule = ValueConversionRuleConfig.getById(attach_creator_rule_id);
			if (attachCreatorRule != null) {
				this.attach_creator_rule = ValueConversionRuleFactory.getRule(attachCreatorRule, getSourceConnection(),
				        getTargetConnection());
			}
		}
	}

	/**
	 * Returns null when no creator rule is configured. Otherwise it runs the rule on the source
	 * creator id and wraps any failure in ValueConversionException, with that id in the message so
	 * the rule can be tested with the same value.
	 */
	@Override
	public Object evalTargetAttachCreator(String srcAttachCreatorId) {
		if (this.attach_creator_rule != null) {
			try {
				return ValueConversionRuleFactory.run(null, this.attach_creator_rule, srcAttachCreatorId);
			} catch (Exception e) {
				throw new ValueConversionException(
				        String.format(ResManager.loadKDString(
				                "附件创建人值转换规则执行失败，请使用“%1$s”作为参数值测试该值转换规则获取更多信息或调整该规则。", "DataCopyParam_63",
				                "isc-iscb-platform-core", new Object[0]), srcAttachCreatorId),
				        e);
			}
		}
		return null;
	}

	@Override
	public boolean useSrcAttachCreateTime() {
		return this.use_src_attach_create_time;
	}

	/**
	 * Sorts bill notify configs by their condition text. One containing success is added to
	 * OnRowSuccess, and one containing failed is added to OnRowFailed; a condition holding both
	 * words registers the same sender under both types. Types without senders get no map key.
	 */
	private void initMessageHandlers() {
		if (this.trigger == null) {
			return;
		}
		List<DynamicObject> objects = DataCopyBillNotify.getAll(trigger);
		ArrayList<DataCopyMessageSender> successMsgSenders = new ArrayList<DataCopyMessageSender>();
		ArrayList<DataCopyMessageSender> failedMsgSenders = new ArrayList<DataCopyMessageSender>();
		for (DynamicObject object : objects) {
			DataCopyMessageSender sender = new DataCopyMessageSender(this, object);
			if (D.s(object.get("condition")).contains("success")) {
				successMsgSenders.add(sender);
			}
			if (D.s(object.get("condition")).contains("failed")) {
				failedMsgSenders.add(sender);
			}
		}
		if (!successMsgSenders.isEmpty()) {
			message_handlers.put(DataCopyEvent.Type.OnRowSuccess, successMsgSenders);
		}
		if (!failedMsgSenders.isEmpty()) {
			message_handlers.put(DataCopyEvent.Type.OnRowFailed, failedMsgSenders);
		}
		// Row messages need row-by-row writing. With batchSize 1 and no batch mode nothing is
		// thrown; batchSize 10 with any success or failure notify raises IscBizException.
		if (!(this.batchSize <= 1 && !this.isBatchMode()) && !message_handlers.isEmpty()) {
			throw new IscBizException(ResManager.loadKDString(
			        "存在单据级消息通知，当前方案不应使用批量模式(数据表批量/单据批量操作)，解决措施：取消批量模式或者禁用单据级消息通知", "DataCopyParam_1",
			        "isc-iscb-platform-core", new Object[0]));
		}
	}

	/**
	 * Synchronized so that parallel workers each get a distinct, increasing number, starting at 1.
	 */
	public synchronized int incMessageCount() {
		return ++this.bill_message_count;
	}

	/**
	 * Looks up hub bindings by the trigger's entity name, id and event type name, storing a list
	 * for every type. OnRowFailed listeners need results per row, so they are refused when rows
	 * are written in batch mode or in groups larger than one.
	 */
	private void initIscEventHandlers() {
		if (this.trigger == null) {
			return;
		}
		for (DataCopyEvent.Type type : DataCopyEvent.Type.values()) {
			List<EventRequest> eventRequests = HubEventBindingCache.find(this.trigger.getDataEntityType().getName(),
			        this.trigger.getLong("id"), type.name());
			this.iscEventRequests.put(type, eventRequests);
		}
		if (this.batch_write_mode || this.batchSize > 1) {
			List<EventRequest> rowFailedEvent = this.iscEventRequests.get(DataCopyEvent.Type.OnRowFailed);
			if (rowFailedEvent != null && rowFailedEvent.size() > 0) {
				throw new IscBizException(ResManager.loadKDString(
				        "存在HUB事件[单据执行失败]监听，请将启动方案的目标单批量大小设置为1。", "DataCopyParam_2", "isc-iscb-platform-core",
				        new Object[0]));
			}
		}
	}

	/**
	 * Needs valid source and target data source ids, since the id getters throw when none is
	 * found. Entries without a custom_function are skipped. The merge copies source entries first
	 * and target entries second, so for a name in both contexts the target binding ends up in
	 * mappingScriptContext.
	 */
	private void initScriptContext() {
		DynamicObjectCollection functionEntry = schema.getDynamicObjectCollection("function_entryentity");
		long srcDataSource = getSourceDataSourceId();
		long tarDataSource = getTargetDataSourceId();
		for (DynamicObject entry : functionEntry) {
			DynamicObject res = entry.getDynamicObject("custom_function");
			if (res != null) {
				allocateResource(srcDataSource, tarDataSource, entry, res);
			}
		}
		mappingScriptContext.putAll(srcScriptContext);
		mappingScriptContext.putAll(tarScriptContext);
	}

	/**
	 * The alias defaults to the resource number and the category defaults to custom function. An
	 * unknown category raises IscBizException and stops construction.
	 */
	private void allocateResource(long srcDataSource, long tarDataSource, DynamicObject entry, DynamicObject res) {
		String name = getResourceAlias(entry, res);// 函数别名
		String category = getResCategory(entry);
		long resId = res.getLong("id");
		if ("isc_custom_function".equals(category)) {
			allocateScriptFunction(name, resId);
		} else if ("isc_apic_for_external_api".equals(category)) {
			allocateExternalApiResource(srcDataSource, tarDataSource, name, resId);
		} else if ("isc_apic_mservice".equals(category)) {
			allocateMServiceResource(name, resId);
		} else {
			throw new IscBizException(
			        String.format(ResManager.loadKDString("不支持类型为（%s）的资源。", "DataCopyParam_44",
			                "isc-iscb-platform-core", new Object[0]), category));
		}
	}

	/**
	 * Micro service proxies are bound only in the target context, so reader and retrieve scripts
	 * cannot call them by name; the mapping script can, through the merge.
	 */
	private void allocateMServiceResource(String name, long resId) {
		MicroServiceApi schema = MicroServiceApi.getSchema(resId);
		MicroServiceProxy proxy = new MicroServiceProxy(schema);
		this.tarScriptContext.put(name, proxy);
	}

	/**
	 * The same function object is bound in both contexts under one name.
	 */
	private void allocateScriptFunction(String name, long resId) {
		ScriptFunction fn = ScriptFunctionManager.getFunction(resId);
		this.srcScriptContext.put(name, fn);
		this.tarScriptContext.put(name, fn);
	}

	/**
	 * Binds the API on each side whose data source id equals the API's own. When source and target
	 * share that data source, both contexts get separate proxy objects. An API matching neither
	 * side raises IscBizException.
	 */
	private void allocateExternalApiResource(long srcDataSource, long tarDataSource, String name, long resId) {
		ExternalApiMeta api = ExternalApiMeta.get(resId);
		boolean valid = false;
		if (api.getDataSourceId().longValue() == srcDataSource) {
			this.srcScriptContext.put(name, new ExternalApiProxy(api, this));
			valid = true;
		}
		if (api.getDataSourceId().longValue() == tarDataSource) {
			tarScriptContext.put(name, new ExternalApiProxy(api, this));
			valid = true;
		}
		if (!valid) {
			throw new IscBizException(
			        String.format(
			                ResManager.loadKDString("外部API（%s）的数据源与数据集成方案的来源系统/目标系统不匹配。",
			                        "DataCopyParam_45", "isc-iscb-platform-core", new Object[0]),
			                api.getNumber()));
		}
	}

	private String getResCategory(DynamicObject entry) {
		String resCategoryStr = D.s(entry.get("res_category"));
		if (resCategoryStr == null) {
			resCategoryStr = "isc_custom_function";
		}
		return resCategoryStr;
	}

	private String getResourceAlias(DynamicObject entry, DynamicObject res) {
		String name = D.s(entry.get("function_number"));
		if (name == null) {
			name = res.getString(NUMBER);
		}
		return name;
	}

	/**
	 * Without a trigger both fields keep their defaults, so hasConfigSourceTsField returns false.
	 */
	private void initTimestempField() {
		if (this.trigger == null) {
			return;
		}
		this.timeStampField = D.s(this.trigger.get("timestamp_field"));
		this.hasConfigTsField = this.timeStampField != null;
	}

	@Override
	public boolean hasConfigSourceTsField() {
		return this.hasConfigTsField;
	}

	@Override
	public String getSourceTsField() {
		return this.timeStampField;
	}

	/**
	 * Each handler row names an event type and a consumer by enum constant name; valueOf throws
	 * IllegalArgumentException for an unknown name. Rows of the same type are appended in row
	 * order.
	 */
	private void initEventHandlers() {
		if (this.trigger == null) {
			return;
		}
		for (DynamicObject i : this.trigger.getDynamicObjectCollection("event_handlers")) {
			DataCopyEvent.Type type = DataCopyEvent.Type.valueOf(D.s(i.get("datacopy_event")));
			DataCopyEvent.Consumer consumer = DataCopyEvent.Consumer.valueOf(D.s(i.get("target_consumer")));
			String handler = D.s(i.get("event_handler"));
			List<DataCopyEvent> events = event_handlers.get(type);
			if (events == null) {
				events = new ArrayList<DataCopyEvent>(2);
				event_handlers.put(type, events);
			}
			events.add(new DataCopyEvent(consumer, handler));
		}
		// A failure handler needs to see each failed row, so it is refused when writes are
		// grouped, just as for hub listeners.
		if (batch_write_mode || this.batchSize > 1) {
			List<DataCopyEvent> rowFailedEvent = this.event_handlers.get(DataCopyEvent.Type.OnRowFailed);
			if (rowFailedEvent != null && rowFailedEvent.size() > 0) {
				throw new IscBizException(ResManager.loadKDString(
				        "当前启动方案的事件处理配置了监听单据执行失败事件，请将启动方案的目标单批量大小设置为1。", "DataCopyParam_7",
				        "isc-iscb-platform-core", new Object[0]));
			}
		}
	}

	/**
	 * The default {1, 8, 27} is used without a trigger or when retry_interval is empty.
	 */
	private void initRetryIntervals() {
		if (this.trigger == null) {
			this.retryIntervals = new int[] { 1, 8, 27 };
		} else {
			String retryIntervalStr = D.s(this.trigger.get("retry_interval"));
			if (retryIntervalStr == null) {
				this.retryIntervals = new int[] { 1, 8, 27 };
			} else {
				initIntervalArray(retryIntervalStr);
			}
		}
	}

	/**
	 * Accepts ASCII or full-width semicolons and commas as separators, so "5,10；20" gives {5, 10,
	 * 20}. Each piece is converted with D.i, and the array always has one slot per piece.
	 */
	private void initIntervalArray(String retryIntervalStr) {
		String[] intervals = retryIntervalStr.split(";|,|；|，");
		this.retryIntervals = new int[intervals.length];
		for (int i = 0; i < intervals.length; i++) {
			int val = D.i(intervals[i]);
			retryIntervals[i] = val;
		}
	}

	/**
	 * Defaults to 3 retries without a trigger or when retry_count_str is empty; otherwise the text
	 * is converted with D.i.
	 */
	private void initRetryCount() {
		if (this.trigger == null) {
			this.retryCount = 3;
		} else {
			String retryCountStr = D.s(this.trigger.get("retry_count_str"));
			if (retryCountStr == null) {
				this.retryCount = 3;
			} else {
				this.retryCount = D.i(retryCountStr);
			}
		}
	}

	/**
	 * Compiled eagerly against tarScriptContext, unlike the mapping and reader scripts, so a
	 * script error surfaces during construction.
	 */
	private void initTargetScript() {
		String ts = D.s(this.schema.get("target_script_tag"));
		if (ts == null) {
			ts = D.s(this.schema.get("target_script"));
		}
		if (ts != null) {
			this.target_script = IscScript.compile(ts, tarScriptContext);
		}
	}

	/**
	 * Negative values become 1; 0 is kept here and handled after initBatchMode in init.
	 */
	private void initBatchSize() {
		if (this.trigger != null) {
			this.batchSize = D.i(trigger.get("batch_size"));
			if (batchSize < 0) {
				batchSize = 1;
			}
		} else {
			this.batchSize = 1;
		}
	}

	/**
	 * A mutex written as #{name} is replaced by the name, a slash and the mur32 hash of that
	 * filter parameter's value. For example #{org} with org set gives "org/" followed by the hash,
	 * so runs for different org values do not share a mutex. When the parameter is missing, the
	 * literal text is kept.
	 */
	private void initMutex() {
		if (this.trigger == null) {
			return;
		}
		String mutex = D.s(this.trigger.get("mutex_name"));
		if (mutex != null && mutex.startsWith("#{") && mutex.endsWith("}")) {
			String param = mutex.substring(2, mutex.length() - 1);
			String value = D.s(this.getFilterParams().get(param));
			if (value != null) {
				mutex = param + "/" + Hash.mur32(value);
			}
		}
		this.mutex = mutex;
	}

	/**
	 * Decorators are chained in a fixed order: entry table, reference table, script, timestamp.
	 * For example entry tables plus a timestamp field give a composite of ENTRY_TABLE then
	 * TIMESTAMP.
	 */
	private void initSourceDataDecorator() {
		if (hasSourceEntryTables()) {
			setSourceDataDecorator(SourceDataDecorator.ENTRY_TABLE);
		}
		if (hasSourceRefTables()) {
			setSourceDataDecorator(SourceDataDecorator.REF_TABLE);
		}
		if (hasReaderScript()) {
			setSourceDataDecorator(SourceDataDecorator.SCRIPT);
		}
		if (hasConfigSourceTsField()) {
			setSourceDataDecorator(SourceDataDecorator.TIMESTAMP);
		}
	}

	/**
	 * Uses the same order as initSourceDataDecorator, so debugger lines follow the order in which
	 * the decorators are applied.
	 */
	private static void registerDecoratorLine(DataCopyParam param) {
		if (param.hasSourceEntryTables()) {
			SourceDataDecorator.ENTRY_TABLE.registerLine(param);
		}
		if (param.hasSourceRefTables()) {
			SourceDataDecorator.REF_TABLE.registerLine(param);
		}
		if (param.hasReaderScript()) {
			SourceDataDecorator.SCRIPT.registerLine(param);
		}
		if (param.hasConfigSourceTsField()) {
			SourceDataDecorator.TIMESTAMP.registerLine(param);
		}
	}

	/**
	 * The first decorator is stored as is; each further one wraps the current chain in a
	 * CompositeSourceDataDecorator with the new decorator second.
	 */
	private void setSourceDataDecorator(SourceDataDecorator decorator) {
		if (sdd == null) {
			sdd = decorator;
		} else {
			sdd = new CompositeSourceDataDecorator(sdd, decorator);
		}
	}

	/**
	 * A null user yields the NULL evaluator. Text starting with #{ is treated as an expression
	 * whose inner text is evaluated per row, so the flag is true; any other text is a constant
	 * user. For example "#{creator}" evaluates creator per row.
	 */
	public static Pair<Evaluator, Boolean> getProxyUser(String user) {
		boolean has_dynamic_proxy_user;
		Evaluator eval;
		if (user == null) {
			has_dynamic_proxy_user = false;
			eval = EvaluatorFactory.NULL;
		} else if (user.startsWith("#{")) {
			has_dynamic_proxy_user = true;
			eval = EvaluatorFactory.get(user.substring(2, user.length() - 1), null, null);
		} else {
			has_dynamic_proxy_user = false;
			eval = EvaluatorFactory.get(null, user, null);
		}
		return new Pair<Evaluator, Boolean>(eval, has_dynamic_proxy_user);
	}

	/**
	 * Only used when the schema sets a target parent field. The mapping row targeting that field
	 * is validated and supplies the source parent field; if several rows target it, the last one
	 * wins.
	 */
	private void initParentField() {
		this.targetParentField = D.s(this.schema.get("parent_field"));
		if (targetParentField != null) {
			this.defaultRootParent = D.s(this.schema.get("default_root_parent"));
			String expr = D.s(this.schema.get("root_node_creteria"));
			if (expr != null) {
				this.rootNodeCreteria = new DataCreteria(expr);
			}
			for (DynamicObject obj : (DynamicObjectCollection) this.schema.get("mapping_entries")) {
				String tar = D.s(obj.get("mapping_tar_column"));
				String src = D.s(obj.get("mapping_src_column"));
				if (targetParentField.equals(tar)) {
					checkSourceParentField(obj, tar, src);
					this.sourceParentField = src;
				}
			}
		}
	}

	/**
	 * The parent field must come from a source column: a fixed value, a value conversion rule or a
	 * missing source column each raise IscBizException naming the target field.
	 */
	private void checkSourceParentField(DynamicObject obj, String tar, String src) {
		if (D.s(obj.get("fixed_value")) != null) {
			throw new IscBizException(String.format(ResManager.loadKDString(
			        "由于是层次结构数据，目标对象的上级对象（%s）字段不能指定固定值。", "DataCopyParam_46", "isc-iscb-platform-core",
			        new Object[0]), tar));
		}
		if (D.s(obj.get("value_conver_rule")) != null) {
			throw new IscBizException(
			        String.format(
			                ResManager.loadKDString("由于是层次结构数据，目标对象的上级对象（%s）字段不需要设置值转换规则。",
			                        "DataCopyParam_47", "isc-iscb-platform-core", new Object[0]),
			                tar));
		}
		if (src == null) {
			throw new IscBizException(
			        String.format(
			                ResManager.loadKDString("由于是层次结构数据，目标对象的上级对象（%s）字段必须指定源对象字段。",
			                        "DataCopyParam_48", "isc-iscb-platform-core", new Object[0]),
			                tar));
		}
	}

	public boolean isRecordOidLog() {
		return this.record_oid_log;
	}

	public boolean isTraceAll() {
		return this.trace_all;
	}

	public String getSourceParentField() {
		return this.sourceParentField;
	}

	/**
	 * Never returns null; a type without handlers yields an immutable empty list.
	 */
	public List<DataCopyEvent> getEventHandlers(DataCopyEvent.Type type) {
		List<DataCopyEvent> list = this.event_handlers.get(type);
		if (list != null) {
			return list;
		}
		return Collections.emptyList();
	}

	public List<DataCopyMessageSender> getMessageHandlers(DataCopyEvent.Type type) {
		List<DataCopyMessageSender> list = this.message_handlers.get(type);
		if (list != null) {
			return list;
		}
		return Collections.emptyList();
	}

	public List<EventRequest> getIscEvenRequests(DataCopyEvent.Type type) {
		List<EventRequest> list = this.iscEventRequests.get(type);
		if (list != null) {
			return list;
		}
		return Collections.emptyList();
	}

	public String getTargetParentField() {
		return this.targetParentField;
	}

	/**
	 * Evaluates the configured proxy user against one data row; a constant user gives the same
	 * result for every row.
	 */
	@Override
	public String getProxyUser(Map<String, Object> data) {
		return evalProxyUser(this, proxy_user, data);
	}

	/**
	 * When evaluation yields an array, only its first element is used; for example {"u1","u2"}
	 * gives "u1".
	 */
	public static String evalProxyUser(DataCopyTransformer transformer, Evaluator expr, Map<String, Object> data) {
		Object proxy_user = expr.eval(transformer, data, null);
		if (proxy_user instanceof Object[]) {
			return D.s(((Object[]) proxy_user)[0]);
		}
		return D.s(proxy_user);
	}

	public boolean hasDynamicProxyUser() {
		return this.has_dynamic_proxy_user;
	}

	public boolean recordOidMappings() {
		return this.record_oid_mappings;
	}

	public DataCreteria getTargetRootNodeCreteria() {
		return this.rootNodeCreteria;
	}

	public String getTargetDefaultRootParent() {
		return this.defaultRootParent;
	}

	/**
	 * Compiled on first call against mappingScriptContext, and the application's script_timeout
	 * seconds are applied as milliseconds, for example 30 becomes 30000. Returns null when no
	 * mapping script text exists.
	 */
	@Override
	public synchronized Script getMappingScript() {
		Script s = this.mapping_script;
		if (s == null) {
			String t = this.mapping_script_text;
			if (t != null) {
				s = this.mapping_script = IscScript.compile(t, mappingScriptContext);
			}
			if (s != null) {
				setMappingScriptTimeOut(s);
			}
		}
		return s;
	}

	/**
	 * Returns a fresh copy, so callers may add variables without changing the shared context.
	 */
	@Override
	public Map<String, Object> getMappingScriptContext() {
		Map<String, Object> ctx = new HashMap<>(this.mappingScriptContext.size());
		ctx.putAll(this.mappingScriptContext);
		return ctx;
	}

	public boolean hasReaderScript() {
		return this.reader_script_text != null;
	}

	/**
	 * Compiled on first call against srcScriptContext; unlike the mapping script, no timeout is
	 * set here.
	 */
	@Override
	public synchronized Script getReaderScript() {
		Script s = this.reader_script;
		if (s == null) {
			String t = this.reader_script_text;
			if (t != null) {
				s = this.reader_script = IscScript.compile(reader_script_text, srcScriptContext);
			}
		}
		return s;
	}

	/**
	 * Compiled eagerly when either column holds text, so the provider reads a ready script through
	 * getSrcDataRetrieveScript.
	 */
	private void initSrcRetrieveScript() {
		this.srcDataRetrieveScriptStr = D.s(this.schema.get("src_retrieve_script_tag"));
		if (this.srcDataRetrieveScriptStr == null) {
			this.srcDataRetrieveScriptStr = D.s(this.schema.get("src_retrieve_script"));
		}
		if (srcDataRetrieveScriptStr != null) {
			this.srcDataRetrieveScript = IscScript.compile(this.srcDataRetrieveScriptStr, this.srcScriptContext);
		}
	}

	@Override
	public Script getSrcDataRetrieveScript() {
		return srcDataRetrieveScript;
	}

	/**
	 * Returns a clone, so callers can change the list without affecting later callers.
	 */
	@Override
	public synchronized List<String> getTargetActions() {
		if (this.target_actions == null) {
			initTargetActions();
		}
		return (List<String>) this.target_actions.clone();
	}

	/**
	 * Reads actions in row order and parses each action's params. With no actions configured,
	 * _SAVE is used alone.
	 */
	private void initTargetActions() {
		ArrayList<String> target_actions = new ArrayList<String>(2);
		Map<String, Object> target_params = new LinkedHashMap<String, Object>(2);
		for (DynamicObject i : this.schema.getDynamicObjectCollection("target_actions")) {
			String action = D.s(i.getString("tar_action_number"));
			// The _UPSERT check runs before the null check and needs both batch mode and a batch
			// size above 1.
			if ("_UPSERT".equals(action) && (!this.isBatchMode() || this.batchSize <= 1)) {
				throw new IscBizException(
				        ResManager.loadKDString("批量模式开启情况下才允许使用_UPSERT操作，请在“启动方案”的编辑页面设置“目标单批量大小”后再重新尝试。",
				                "DataCopyParam_65", "isc-iscb-platform-core", new Object[0]));
			}
			if (action != null) {
				target_actions.add(action);
				setTargetActionParams(target_params, i, action);
			}
		}
		if (target_actions.isEmpty()) {
			target_actions.add(TableAction._SAVE.name());
		}
		this.target_actions = target_actions;
		this.target_actions_params = target_params;
	}

	/**
	 * Blank params add no entry. Text that Script.parseJson cannot read raises IscBizException
	 * carrying the raw text. A later row with the same action replaces an earlier row's params.
	 */
	private void setTargetActionParams(Map<String, Object> target_params, DynamicObject i, String action) {
		String oparam = D.s(i.getString("tar_action_params"));

		try {
			if (!StringUtil.isEmpty(oparam)) {
				target_params.put(action, Script.parseJson(oparam));
			}
			return;
		} catch (Exception e) {
			throw new IscBizException(
			        String.format(
			                ResManager.loadKDString("不合法的操作参数，无法将%s通过Json转换为map格式",
			                        "DataCopyParam_49", "isc-iscb-platform-core", new Object[0]),
			                oparam),
			        e);
		}
	}

	/**
	 * Builds actions and params together on first call, then returns a copy in insertion order.
	 */
	@Override
	public synchronized Map<String, Object> getTargetActionParams() {
		if (this.target_actions_params == null) {
			initTargetActions();
		}
		return new LinkedHashMap<String, Object>(this.target_actions_params);
	}

	@Override
	public String getSourcePrimaryKey() {
		return this.provider.getSourcePrimaryKey();
	}

	@Override
	public String getTargetPrimaryKey() {
		return this.consumer.getTargetPrimaryKey();
	}

	@Override
	public void saveTargetErrorLog(Throwable error, Map<String, Object> tar) {
		DataCopyTask.saveErrorLog(this, error, null, tar);
	}

	/**
	 * Built once from the source schema's primary key and connection; the same map instance is
	 * returned on every call.
	 */
	@Override
	public synchronized Map<String, Triple<Schema, String, String>> getSourceEntryTables() {
		if (this.source_entry_tables == null) {
			Object masterSchemaId = this.provider.getSourceSchema().getPkValue();
			this.source_entry_tables = selectEntryTables(masterSchemaId, getSourceConnection());
		}
		return this.source_entry_tables;
	}

	@Override
	public synchronized Map<String, Pair<Schema, String>> getSourceRefTables() {
		if (this.source_ref_tables == null) {
			this.source_ref_tables = selectRefTables();
		}
		return this.source_ref_tables;
	}

	/**
	 * Builds the target map on first call and returns the same instance afterwards.
	 */
	@Override
	public synchronized Map<String, Pair<Table, String>> getTargetEntryTables() {
		initTargetEntryTables();
		return this.target_entry_tables;
	}

	/**
	 * Reuses selectEntryTables with the target schema id and connection, keeping schema and master
	 * field but dropping the order-by text. The cast to Table requires each target entry schema to
	 * be a Table.
	 */
	private void initTargetEntryTables() {
		if (this.target_entry_tables == null) {
			Object masterSchemaId = this.consumer.getTargetSchema().getPkValue();
			Map<String, Triple<Schema, String, String>> tmp = selectEntryTables(masterSchemaId, getTargetConnection());
			Map<String, Pair<Table, String>> map = new HashMap<String, Pair<Table, String>>(tmp.size());
			for (Map.Entry<String, Triple<Schema, String, String>> e : tmp.entrySet()) {
				Table schema = (Table) e.getValue().getA();
				String masterField = e.getValue().getB();
				map.put(e.getKey(), new Pair<Table, String>(schema, masterField));
			}
			this.target_entry_tables = map;
		}
	}

	/**
	 * Property types are derived once from the source schema; getTargetProperties works the same
	 * way for the target.
	 */
	@Override
	public synchronized Map<String, DataType> getSourceProperties() {
		if (this.source_properties == null) {
			this.source_properties = Util.getProperties(getSourceSchema());
		}
		return this.source_properties;
	}

	@Override
	public synchronized Map<String, DataType> getTargetProperties() {
		if (this.target_properties == null) {
			this.target_properties = Util.getProperties(getTargetSchema());
		}
		return this.target_properties;
	}

	/**
	 * Returns null for an alias that is not a target entry table.
	 */
	@Override
	public synchronized Table findTargetEntryTable(String table_name) {
		initTargetEntryTables();
		Pair<Table, String> p = this.target_entry_tables.get(table_name);
		if (p != null) {
			return p.getA();
		}
		return null;
	}

	/**
	 * Keeps entry_table relation rows whose master table is masterSchemaId, so one relation list
	 * serves both sides: the source schema id gives source tables, the target schema id gives
	 * target tables. STRUCT metadata is skipped. A missing master_field, or one absent from the
	 * table, raises IscBizException. Rows sharing an alias overwrite each other, so the last one
	 * wins.
	 */
	private Map<String, Triple<Schema, String, String>> selectEntryTables(Object masterSchemaId,
	        ConnectionWrapper cn) {
		Map<String, Triple<Schema, String, String>> entry_tables = new HashMap<>();
		for (DynamicObject i : this.schema.getDynamicObjectCollection(RELATION_MAPPING)) {
			if ("entry_table".equals(i.get(RELATION_TYPE))
			        && i.get(MASTER_TABLE_ID).equals(masterSchemaId)) {
				DynamicObject meta = MetaDataSchema.get(i.getLong("data_table_id"));
				Schema schema = getSchema(cn, meta);
				if (schema == null) {
					continue;
				}
				String name = meta.getString("name");
				String master_field = D.s(i.getString("master_field"));
				if (master_field == null) {
					throw new IscBizException(String.format(ResManager.loadKDString(
					        "分录表（%s）必须设置“引用数据表关联字段”！", "DataCopyParam_50", "isc-iscb-platform-core",
					        new Object[0]), name));
				}
				if (schema.findField(master_field) == null) {
					throw new IscBizException(String.format(ResManager.loadKDString(
					        "分录表（%1$s）的“引用数据表关联字段（%2$s）”在表上不存在！", "DataCopyParam_51",
					        "isc-iscb-platform-core", new Object[0]), name, master_field));
				}
				String orderBy = D.s(i.get("entry_order_by"));
				String relation_alias = getRelationAlias(i, meta);
				entry_tables.put(relation_alias,
				        new Triple<Schema, String, String>(schema, master_field, orderBy));
			}
		}
		return entry_tables;
	}

	/**
	 * STRUCT gives null, so callers skip it; TABLE is looked up by table name, VIEW through
	 * ViewUtil, and any other type raises UnsupportedOperationException.
	 */
	private Schema getSchema(ConnectionWrapper cn, DynamicObject meta) {
		if ("STRUCT".equals(meta.get("type"))) {
			return null;
		}
		Schema schema;
		if ("TABLE".equals(meta.get("type"))) {
			String table_name = D.s(meta.get(TABLE_NAME));
			schema = ConnectionManager.getTable(cn, table_name);
		} else if ("VIEW".equals(meta.get("type"))) {
			schema = ViewUtil.getSchema(meta, cn);
		} else {
			throw new UnsupportedOperationException((String) meta.get("type"));
		}
		return schema;
	}

	/**
	 * The alias falls back first to the table name, then to the metadata number.
	 */
	public static String getRelationAlias(DynamicObject entry, DynamicObject meta) {
		String relation_alias = D.s(entry.get("relation_alias"));
		if (relation_alias == null) {
			String table_name = D.s(meta.get(TABLE_NAME));
			if (table_name != null) {
				relation_alias = table_name;
			} else {
				relation_alias = D.s(meta.get(NUMBER));
			}
		}
		return relation_alias;
	}

	/**
	 * Every non-STRUCT ref_table row must belong to the source schema, otherwise checkRefTable
	 * raises; the map is keyed by relation alias.
	 */
	private Map<String, Pair<Schema, String>> selectRefTables() {
		Object masterSchemaId = getSourceSchema().getPkValue();
		ConnectionWrapper cn = getSourceConnection();
		Map<String, Pair<Schema, String>> entry_tables = new HashMap<>();
		for (DynamicObject entry : this.schema.getDynamicObjectCollection(RELATION_MAPPING)) {
			if ("ref_table".equals(entry.get(RELATION_TYPE))) {
				DynamicObject meta = MetaDataSchema.get(entry.getLong("data_table_id"));
				Schema schema = getSchema(cn, meta);
				if (schema == null) {
					continue;
				}
				String master_ref_field = checkRefTable(meta, entry, masterSchemaId);
				String relation_alias = getRelationAlias(entry, meta);
				entry_tables.put(relation_alias, new Pair<Schema, String>(schema, master_ref_field));
			}
		}
		return entry_tables;
	}

	private String checkRefTable(DynamicObject meta, DynamicObject entry, Object masterSchemaId) {
		String name = meta.getString("name");
		if (!entry.get(MASTER_TABLE_ID).equals(masterSchemaId)) {
			throw new IscBizException(String.format(ResManager.loadKDString(
			        "数据表（%s）不是源对象的外键表，只有源对象才支持外键表！", "DataCopyParam_52", "isc-iscb-platform-core",
			        new Object[0]), name));
		}
		String master_ref_field = D.s(entry.get("master_ref_field"));
		if (master_ref_field == null) {
			throw new IscBizException(String.format(ResManager.loadKDString(
			        "外键表（%s）必须设置“主数据表关联字段”！", "DataCopyParam_53", "isc-iscb-platform-core",
			        new Object[0]), name));
		}
		return master_ref_field;
	}

	@Override
	public boolean isBreakOnError() {
		return this.breakOnError;
	}

	/**
	 * Only allowed when the run is not transactional; a rollback-on-error run raises
	 * IscBizException.
	 */
	public void setResumeOnError() {
		if (!this.rollbackOnError) {
			this.breakOnError = false;
		} else {
			throw new IscBizException(
			        ResManager.loadKDString("要求单个事务的数据集成任务，不可设置为失败时继续执行。", "DataCopyParam_22",
			                "isc-iscb-platform-core", new Object[0]));
		}
	}

	@Override
	public DynamicObject getSourceSchema() {
		return this.provider.getSourceSchema();
	}

	@Override
	public DynamicObject getTargetSchema() {
		return this.consumer.getTargetSchema();
	}

	@Override
	public boolean isBatchMode() {
		return this.batch_write_mode;
	}

	public boolean isDisableTrace() {
		return this.disableTrace;
	}

	public boolean hasSourceEntryTables() {
		return this.has_source_entry_tables;
	}

	public boolean hasSourceRefTables() {
		return this.has_source_ref_tables;
	}

	/**
	 * Only selectJudgeFields fills entryJudgeFields, so getJudgeFields or getJudgeField must run
	 * first. An entry without candidate keys raises IscBizException.
	 */
	@Override
	public List<String> getEntryJudgeFields(String table) {// 分录键
		List<String> list = this.entryJudgeFields.get(table);
		if (list != null) {
			return list;
		}
		throw new IscBizException(String.format(ResManager.loadKDString("没有指定（%s）的候选键。",
		        "DataCopyParam_54", "isc-iscb-platform-core", new Object[0]), table));
	}

	/**
	 * Reads the trigger directly, so it needs a trigger; targetToMQ instead returns false without
	 * one.
	 */
	public boolean sourceFromMQ() {
		return "MQ".equals(this.trigger.get("source_protocal"));
	}

	@Override
	public boolean targetToMQ() {
		return this.trigger != null && "MQ".equals(this.trigger.get("target_protocal"));
	}

	/**
	 * True only for MQ targets whose trigger has the ismqs flag set.
	 */
	@Override
	public boolean targetIsMQS() {
		return this.targetToMQ() && D.x(this.trigger.get("ismqs"));
	}

	@Override
	public boolean sourceIsTable() {
		return this.provider.sourceIsTable();
	}

	@Override
	public boolean sourceIsView() {
		return this.provider.sourceIsView();
	}

	@Override
	public boolean sourceIsEntity() {
		return this.provider.sourceIsEntity();
	}

	@Override
	public boolean sourceIsQuery() {
		return this.provider.sourceIsQuery();
	}

	@Override
	public boolean sourceIsStruct() {
		return this.provider.sourceIsStruct();
	}

	@Override
	public boolean targetIsTable() {
		return this.consumer.targetIsTable();
	}

	@Override
	public boolean targetIsEntity() {
		return this.consumer.targetIsEntity();
	}

	@Override
	public boolean targetIsService() {
		return this.consumer.targetIsService();
	}

	/**
	 * Batch writing needs all of the following: a copy-only configuration, no parent field, a
	 * batch size other than 1, no relation row whose master is the target schema, and at most one
	 * target action. The target must also be a table, unless the target script works on _tars, and
	 * a single action must be a known TableAction.
	 */
	private boolean initBatchMode() {
		if (!doCopyOnly()) {
			return false;
		}
		if (targetParentField != null) {
			return false;
		}
		if (this.batchSize == 1) {
			return false;
		}
		// Any relation row whose master is the target schema disables batch writing.
		for (DynamicObject i : this.schema.getDynamicObjectCollection(RELATION_MAPPING)) {
			if (i.get(MASTER_TABLE_ID).equals(this.consumer.getTargetSchema().getPkValue())) {
				return false;
			}
		}
		int actions_size = this.schema_actions_entry.size();
		if (actions_size > 1) {
			return false;
		}
		// The table-target requirement is waived when isBatchWriteModeScript holds.
		if (!isBatchWriteModeScript()) {
			if (!this.consumer.targetIsTable()) {
				return false;
			}
		}

		if (actions_size != 0) {
			if (TableAction.find(((DynamicObject) this.schema_actions_entry.get(0))
			        .getString("tar_action_number")) == null) {
				return false;
			}
		}

		return true;
	}

	/**
	 * True when the batch size is above 1 and the compiled target script's context defines a _tars
	 * entry.
	 */
	public boolean isBatchWriteModeScript() {
		return this.batchSize > 1
		        && this.target_script != null
		        && this.target_script.getProgram().getContext().get("_tars") != null;
	}

	/**
	 * Full tracing, which includes recording the oid log, cannot be combined with a batch size
	 * above 1; that combination raises IscBizException with the unsupported items listed.
	 */
	public void checkMQMode() {
		if (this.trace_all && this.batchSize > 1) {
			throw new IscBizException(
			        ResManager.loadKDString("目标传输方式是消息队列且目标批量大小大于1时，方案中不支持以下内容：",
			                "DataCopyParam_55", "isc-iscb-platform-core", new Object[0])
			                + "\n"
			                + ResManager.loadKDString("1.保存全部日志。", "DataCopyParam_56",
			                        "isc-iscb-platform-core", new Object[0])
			                + "\n"
			                + ResManager.loadKDString("2.记录单据集成日志。", "DataCopyParam_57",
			                        "isc-iscb-platform-core", new Object[0])
			                + "\n");
		}
	}

	/**
	 * True only when the run needs no per-row bookkeeping: no full tracing, no oid mappings, no
	 * target handler, no write back rule and no parent field. Both batch mode and business batch
	 * actions require it.
	 */
	private boolean doCopyOnly() {
		if (trace_all) {
			return false;
		}
		if (record_oid_mappings) {
			return false;
		}
		if (target_data_handler != null) {
			return false;
		}
		if (writeBackRuleId > 0) {
			return false;
		}
		if (targetParentField != null) {
			return false;
		}
		return true;
	}

	/**
	 * True when any entry_table relation row has the source schema as its master table;
	 * getSourceEntryTables builds the actual map later.
	 */
	private boolean initHasSourceEntryTables() {
		Object src = this.provider.getSourceSchema().getPkValue();
		for (DynamicObject i : this.schema.getDynamicObjectCollection(RELATION_MAPPING)) {
			if ("entry_table".equals(i.get(RELATION_TYPE))
			        && i.get(MASTER_TABLE_ID).equals(src)) {
				return true;
			}
		}
		return false;
	}

	private boolean initHasSourceRefTables() {
		Object src = this.provider.getSourceSchema().getPkValue();
		for (DynamicObject i : this.schema.getDynamicObjectCollection(RELATION_MAPPING)) {
			if ("ref_table".equals(i.get(RELATION_TYPE))
			        && i.get(MASTER_TABLE_ID).equals(src)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getTargetDataHandler() {
		return this.target_data_handler;
	}

	@Override
	public Script getTargetDataScript() {
		return this.target_script;
	}

	@Override
	public boolean isRollbackOnError() {
		return this.rollbackOnError;
	}

	@Override
	public DynamicObject getExecution() {
		return this.execution;
	}

	/**
	 * Picks the most specific record present: execution, then trigger, then schema.
	 */
	@Override
	public Pair<String, String> getTaskNumber() {
		if (this.getExecution() != null) {
			return new Pair<>("execution_number", (String) this.getExecution().get("number"));
		}
		if (this.getTrigger() != null) {
			return new Pair<>("trigger_number", (String) this.getTrigger().get("number"));
		}
		return new Pair<>("schema_number", (String) this.getSchema().get("number"));
	}

	@Override
	public String getExecutionId() {
		return this.executionId;
	}

	@Override
	public DynamicObject getSchema() {
		return this.schema;
	}

	/**
	 * Each sort entry becomes a pair of sort field and sort mode, kept in row order; no entries
	 * give an empty list.
	 */
	@Override
	public List<Pair<String, String>> getOrderBy() {
		DynamicObjectCollection sort_entries = (DynamicObjectCollection) this.getSchema().get("sort_entries");
		List<Pair<String, String>> list = new ArrayList<>(sort_entries.size());
		for (DynamicObject dynamicObject : sort_entries) {
			String sort_field = dynamicObject.getString("sort_field");
			String filter_mode = dynamicObject.getString("sort_mode");
			list.add(new Pair<>(sort_field, filter_mode));
		}
		return list;
	}

	@Override
	public Map<String, Object> getSourceRequires() {
		return SQLUtil.prepareRequires(this.schema);
	}

	@Override
	public DynamicObject getTrigger() {
		return this.trigger;
	}

	@Override
	public Object getPushedData() {
		return this.pushedData;
	}

	public DynamicObjectCollection getSchemaActionsEntry() {
		return this.schema_actions_entry;
	}

	/**
	 * A non-empty explicit map is returned as given. Otherwise parameter rows come from the task
	 * stage, then the execution, then the trigger. With only a schema, a schema without params
	 * gives an empty map, and a schema with params raises UnsupportedOperationException, because
	 * no values can be supplied.
	 */
	@Override
	public Map<String, Object> getFilterParams() {
		Map<String, Object> params = this.filter_params;
		if (!CollectionUtils.isEmpty(params)) {
			return params;
		}
		DynamicObjectCollection c;
		if (this.taskStage != null) {
			c = this.taskStage.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		} else if (this.execution != null) {
			c = this.execution.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		} else if (this.trigger == null) {
			if (this.schema != null) {
				DynamicObjectCollection c1 = this.schema.getDynamicObjectCollection(PARAM_ENTRIES);
				if (c1.size() == 0) {
					return new HashMap<String, Object>();
				}
				throw new UnsupportedOperationException(String.format(ResManager.loadKDString(
				        "集成方案（%s）有参数，不支持当前场景下调用！", "DataCopyParam_58", "isc-iscb-platform-core",
				        new Object[0]), this.schema.get(NUMBER)));
			} else {
				throw new UnsupportedOperationException(
				        ResManager.loadKDString("没有启动方案或集成方案，禁止调用本方法！", "DataCopyParam_29",
				                "isc-iscb-platform-core", new Object[0]));
			}
		} else {
			c = this.trigger.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		}
		// Values are stored as text via D.s; a name appearing twice keeps the later value.
		params = new HashMap<String, Object>();
		for (DynamicObject item : c) {
			String name = D.s(item.get("params_name"));
			String value = D.s(item.get("params_value"));
			params.put(name, value);
		}
		return params;
	}

	/**
	 * Same lookup as getFilterParams, except that without task stage, execution or trigger it
	 * returns null instead of checking the schema.
	 */
	public Map<String, Object> getFilterParamsForDebug() {
		Map<String, Object> params = this.filter_params;
		if (!CollectionUtils.isEmpty(params)) {
			return params;
		}
		DynamicObjectCollection c;
		if (this.taskStage != null) {
			c = this.taskStage.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		} else if (this.execution != null) {
			c = this.execution.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		} else if (this.trigger == null) {
			return null;
		} else {
			c = this.trigger.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		}
		params = new HashMap<String, Object>();
		for (DynamicObject item : c) {
			String name = D.s(item.get("params_name"));
			String value = D.s(item.get("params_value"));
			params.put(name, value);
		}
		return params;
	}

	@Override
	public Counter getCounter() {
		return this.counter;
	}

	/**
	 * Follows the source data source to its db link config and caches that config's
	 * source_system_id; an absent value is cached as an empty string.
	 */
	@Override
	public synchronized Object getSsid() {
		if (this.ssid == null) {
			long data_source_id = getSourceSystemDataSourceId();
			long dblink_id = DataSource.get(data_source_id).getDbLink();
			DynamicObject dblink = ConnectionConfig.getConfig(dblink_id);
			this.ssid = dblink.get("source_system_id");
			if (this.ssid == null) {
				this.ssid = "";
			}
		}
		return this.ssid;
	}

	public long getSourceDataSourceId() {
		return getSourceSystemDataSourceId();
	}

	public long getTargetDataSourceId() {
		return getTargetSystemDataSourceId();
	}

	/**
	 * Returns the single identifying field: one chosen by an identifier fixed value, or else the
	 * only candidate key; otherwise null.
	 */
	@Override
	public synchronized String getJudgeField() {
		initJudgeFields();
		return judgeField;
	}

	@Override
	public Pair<String, String> getTaskInfo() {
		String name = getSchema().getString("name");
		String number = getSchema().getString("number");
		return new Pair<>(name, number);
	}

	@Override
	public synchronized List<String> getJudgeFields() {
		initJudgeFields();
		return judgeFields;
	}

	public synchronized List<String> getSourceJudgeFields() {
		initJudgeFields();
		return srcJudgeFields;
	}

	/**
	 * Returns null for a table with no mapped fields and an unmodifiable view otherwise; the main
	 * table's key is "".
	 */
	@Override
	public synchronized Collection<String> getTargetFields(String table_name) {
		if (targetFields == null) {
			initTargetFields();
		}
		Set<String> fields = targetFields.get(table_name);
		if (fields == null) {
			return null;
		} else {
			return Collections.unmodifiableCollection(fields);
		}
	}

	/**
	 * Mapping rows without a target column, or without both a fixed value and a source column, are
	 * skipped. The first dot splits table and field, so "entry.sub.f" registers field "sub.f"
	 * under "entry" and "name" registers under "".
	 */
	private void initTargetFields() {
		targetFields = new HashMap<String, Set<String>>();

		DynamicObjectCollection mapping_collection = (DynamicObjectCollection) this.schema.get(MAPPING_ENTRIES);
		for (DynamicObject obj : mapping_collection) {
			String fixed_value = D.s(obj.get(FIXED_VALUE));
			String src_field = D.s(obj.get(MAPPING_SRC_COLUMN));
			String tar_field = D.s(obj.get(MAPPING_TAR_COLUMN));
			if ((fixed_value == null && src_field == null) || tar_field == null) {
				continue;
			}
			int i = tar_field.indexOf('.');
			if (i > 0) {
				registerTargetField(tar_field.substring(0, i), tar_field.substring(i + 1));
			} else {
				registerTargetField("", tar_field);
			}
		}
	}

	private void registerTargetField(String table, String field) {
		Set<String> fields = targetFields.get(table);
		if (fields == null) {
			fields = new LinkedHashSet<String>();
			targetFields.put(table, fields);
		}
		fields.add(field);
	}

	/**
	 * Opens the connection on first use, or again after dispose has cleared it.
	 */
	@Override
	public synchronized ConnectionWrapper getSourceConnection() {
		initSource();
		return this.src_connection;
	}

	@Override
	public Table getSourceTable() {
		return this.provider.getSourceTable();
	}

	@Override
	public synchronized ConnectionWrapper getTargetConnection() {
		initTarget();
		return this.tar_connection;
	}

	/**
	 * Business batch actions need a batch size above 1, a copy-only setup, no parent field, no
	 * per-row proxy user, a single target action, no row success or failure handlers and no
	 * message senders. The target connection's factory has the last word.
	 */
	@Override
	public boolean supportsBizBatchAction() {// 单据操作
		if (this.batchSize <= 1) {
			return false;
		}
		if (this.targetParentField != null) {
			return false;
		}
		if (!doCopyOnly()) {
			return false;
		}
		if (this.hasDynamicProxyUser()) {
			return false;
		}
		if (this.getTargetActions().size() > 1) {
			return false;
		}
		if (this.event_handlers.containsKey(DataCopyEvent.Type.OnRowFailed)
		        || this.event_handlers.containsKey(DataCopyEvent.Type.OnRowSuccess)) {
			return false;
		}
		if (!this.message_handlers.isEmpty()) {
			return false;
		}
		ConnectionWrapper cn = this.getTargetConnection();
		return cn.getFactory().supportsBizBatchAction(cn);
	}

	@Override
	public boolean supportsFileCopy() {
		return this.supports_file_copy;
	}

	@Override
	public int getBatchSize() {
		return this.batchSize;
	}

	public String getMutex() {
		return this.mutex;
	}

	@Override
	public Table getTargetTable() {
		return this.consumer.getTargetTable();
	}

	/**
	 * The resource license flag is pushed around the connection call and popped in finally, so the
	 * stack stays balanced even when opening fails. Failures are rethrown with the data source
	 * name and number.
	 */
	private void initSource() {
		if (this.src_connection == null) {
			long dataSourceId = getSourceSystemDataSourceId();
			DataSource dataSource = DataSource.get(dataSourceId);

			ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(this.schema));
			try {
				long dbLink = dataSource.getDbLink();
				this.src_connection = ConnectionManager.getConnection(dbLink);
			} catch (Exception e) {
				throw new IscBizException(String.format(
				        ResManager.loadKDString("初始化连接失败，请检查您的数据源【%1$s(%2$s)】是否配置正确！", "DataCopyParam_59",
				                "isc-iscb-platform-core", new Object[0]),
				        dataSource.getConfig().getString("name"), dataSource.getNumber()), e);
			} finally {
				ConnectionManager.popResLicense();
			}
		}
	}

	/**
	 * Priority: the execution's real source system, then the trigger's new source system, then the
	 * schema's data source; a zero at one level falls through to the next. If all are zero,
	 * IscBizException is raised.
	 */
	private long getSourceSystemDataSourceId() {
		long dataSourceId = 0;
		if (this.execution != null && this.execution.getLong("real_source_system_id") != 0) {
			dataSourceId = this.execution.getLong("real_source_system_id");
		} else if (this.trigger != null && this.trigger.getLong("new_source_system_id") != 0) {
			dataSourceId = this.trigger.getLong("new_source_system_id");
		} else if (this.schema.getLong(DATA_SOURCE_ID) != 0) {
			dataSourceId = this.schema.getLong(DATA_SOURCE_ID);
		}
		if (dataSourceId == 0) {
			throw new IscBizException(
			        ResManager.loadKDString("初始化连接失败，没有获取到正确的源系统", "DataCopyParam_32",
			                "isc-iscb-platform-core", new Object[0]));
		}
		return dataSourceId;
	}

	@Override
	public String getSourceTableName() {
		return this.provider.getSourceTableName();
	}

	/**
	 * Same steps as initSource, for the target data source.
	 */
	private void initTarget() {
		if (this.tar_connection == null) {
			long dataSourceId = getTargetSystemDataSourceId();
			DataSource dataSource = DataSource.get(dataSourceId);
			ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(this.schema));
			try {
				long dbLink = dataSource.getDbLink();
				this.tar_connection = ConnectionManager.getConnection(dbLink);
			} catch (Exception e) {
				throw new IscBizException(String.format(
				        ResManager.loadKDString("初始化连接失败，请检查您的数据源【%1$s(%2$s)】是否配置正确！", "DataCopyParam_59",
				                "isc-iscb-platform-core", new Object[0]),
				        dataSource.getConfig().getString("name"), dataSource.getNumber()), e);
			} finally {
				ConnectionManager.popResLicense();
			}
		}
	}

	/**
	 * Same priority as the source lookup, using the target columns.
	 */
	private long getTargetSystemDataSourceId() {
		long dataSourceId = 0;
		if (this.execution != null && this.execution.getLong("real_target_system_id") != 0) {
			dataSourceId = this.execution.getLong("real_target_system_id");
		} else if (this.trigger != null && this.trigger.getLong("new_target_system_id") != 0) {
			dataSourceId = this.trigger.getLong("new_target_system_id");
		} else if (this.schema.getLong(DATA_TARGET_ID) != 0) {
			dataSourceId = this.schema.getLong(DATA_TARGET_ID);
		}
		if (dataSourceId == 0) {
			throw new IscBizException(
			        ResManager.loadKDString("初始化连接失败，没有获取到正确的目标系统", "DataCopyParam_33",
			                "isc-iscb-platform-core", new Object[0]));
		}
		return dataSourceId;
	}

	@Override
	public String getTargetTableName() {
		return this.consumer.getTargetTableName();
	}

	/**
	 * Runs once, since judgeFields is non-null afterwards. No main-table candidate keys are only
	 * allowed for service targets, and the list is sorted so its order does not depend on mapping
	 * row order.
	 */
	private void initJudgeFields() {
		if (judgeFields == null) {
			selectJudgeFields();

			initJudgeField();

			if (judgeFields.size() == 0 && !targetIsService()) {
				throw new IscBizException(ResManager.loadKDString("复制方案没有指定用于判断数据是否存在所需的候选键。",
				        "DataCopyParam_34", "isc-iscb-platform-core", new Object[0]));
			}

			Collections.sort(judgeFields);
		}
	}

	/**
	 * Must be called before any judge-field access. Afterwards initJudgeFields finds a non-null
	 * list and skips selection, including the empty-key check. A second call, or a call after
	 * selection, raises UnsupportedOperationException.
	 */
	public synchronized void setNoJudgeFields() {
		if (judgeFields == null) {
			judgeFields = Collections.emptyList();
		} else {
			throw new UnsupportedOperationException(ResManager.loadKDString("候选键字段已经初始化！",
			        "DataCopyParam_35", "isc-iscb-platform-core", new Object[0]));
		}
	}

	/**
	 * An identifier field chosen during selection is kept; otherwise a single candidate key
	 * becomes the judge field, and two or more leave it null.
	 */
	private void initJudgeField() {
		if (judgeField == null && judgeFields.size() == 1) {
			judgeField = judgeFields.get(0);
		}
	}

	/**
	 * The last dot separates entry path from field, so "a.b.f" counts as field "f" of entry "a.b".
	 * Columns without a dot, or starting with one, belong to the main table.
	 */
	private void selectJudgeFields() {
		this.judgeFields = new ArrayList<String>();
		this.srcJudgeFields = new ArrayList<String>();
		DynamicObjectCollection mapping_collection = (DynamicObjectCollection) this.schema.get(MAPPING_ENTRIES);
		for (DynamicObject obj : mapping_collection) {
			String fixed_value = D.s(obj.get(FIXED_VALUE));
			String src_field = D.s(obj.get(MAPPING_SRC_COLUMN));
			String tar_field = D.s(obj.get(MAPPING_TAR_COLUMN));
			if (tar_field == null) {
				continue;
			}
			int i = tar_field.lastIndexOf('.');
			if (i > 0) {
				setEntryJudgeField(obj, tar_field, i);
			} else {
				setMainJudgeField(obj, fixed_value, tar_field, src_field);
			}
		}
	}

	/**
	 * Candidate keys are added once each, to the target list and, when a source column exists, to
	 * the source list. Any row whose fixed value is an identifier expression becomes judgeField;
	 * the last such row wins.
	 */
	private void setMainJudgeField(DynamicObject obj, String fixed_value, String tar_field, String src_field) {
		if (D.x(obj.get("candidate_key"))) {
			if (tar_field != null && !judgeFields.contains(tar_field)) {
				judgeFields.add(tar_field);
			}
			if (src_field != null && !srcJudgeFields.contains(src_field)) {
				srcJudgeFields.add(src_field);
			}
		}
		if (isIdentifierField(fixed_value)) {
			judgeField = tar_field;
		}
	}

	/**
	 * Only candidate-key rows count; fields are kept per entry path without duplicates.
	 */
	private void setEntryJudgeField(DynamicObject obj, String tar_field, int i) {
		if (D.x(obj.get("candidate_key"))) {
			String entry = tar_field.substring(0, i);
			String field = tar_field.substring(i + 1);
			List<String> fields = entryJudgeFields.get(entry);
			if (fields == null) {
				fields = new ArrayList<String>(2);
				entryJudgeFields.put(entry, fields);
			}
			if (!fields.contains(field)) {
				fields.add(field);
			}
		}
	}

	/**
	 * The main table appears under "$" as either the single judge field or the full candidate
	 * list, and entries appear under their own paths.
	 */
	@Override
	public Map<String, List<String>> getTargetJudgeFields() {
		Map<String, List<String>> map = new HashMap<>();
		String jf = this.getJudgeField();
		map.put("$", jf != null ? Collections.singletonList(jf) : this.getJudgeFields());
		map.putAll(this.entryJudgeFields);
		return map;
	}

	/**
	 * Recognizes only these exact key-hash expressions, plus any boid form starting with
	 * #{boid($keys,; null returns false.
	 */
	public static boolean isIdentifierField(String expr) {
		if ("#{md5($keys)}".equals(expr)) {
			return true;
		}
		if ("#{mur($keys)}".equals(expr)) {
			return true;
		}
		if ("#{mur32($keys)}".equals(expr)) {
			return true;
		}
		if ("#{md5s18($keys)}".equals(expr)) {
			return true;
		}
		if (expr != null && expr.startsWith("#{boid($keys,")) {
			return true;
		}
		return false;
	}

	/**
	 * After closing, the fields are nulled, so later getters open new connections lazily instead
	 * of reusing closed ones.
	 */
	public synchronized void dispose() {
		ConnectorUtil.close(this.src_connection);
		ConnectorUtil.close(this.tar_connection);
		ConnectorUtil.close(this.this_connection);
		this.src_connection = null;
		this.tar_connection = null;
		this.this_connection = null;
	}

	public long getWriteBackRuleId() {
		return this.writeBackRuleId;
	}

	/**
	 * Walks the path through entry collection types. For example ["entries","qty"] gives the type
	 * of qty inside entries. An unknown name, or a step after a non-entry type, gives
	 * SimpleValueType.INS.
	 */
	@Override
	public DataType getTargetPropertyDataType(String[] path) {
		Map<String, DataType> properties = this.getTargetProperties();
		DataType type = null;
		for (String name : path) {
			if (properties == null) {
				return SimpleValueType.INS;
			}
			type = properties.get(name);
			if (type == null) {
				return SimpleValueType.INS;
			}
			if (type instanceof EntryCollectionType) {
				properties = ((EntryCollectionType) type).getProperties();
			} else {
				properties = null;
			}
		}
		return type;
	}

	/**
	 * For table targets the first path element names the entry table. Otherwise a single-element
	 * path is tried as an attached table first, then the property type's primary key; anything
	 * else gives null.
	 */
	@Override
	public String findTargetEntryPK(String[] path) {
		if (this.targetIsTable()) {
			Table table = this.getTargetEntryTable(path[0]);
			return table.getPrimaryKeyName();
		}
		if (path.length == 1) {
			Table table = this.findTargetEntryTable(path[0]);// 查找附加表
			if (table != null) {
				return table.getPrimaryKeyName();
			}
		}
		DataType type = this.getTargetPropertyDataType(path);
		if (type instanceof EntryCollectionType) {
			return ((EntryCollectionType) type).getPrimaryKey();
		}
		return null;
	}

	@Override
	public SourceDataDecorator getSourceDataDecorator() {
		return sdd;
	}

	/**
	 * Debug runs are forced to one thread.
	 */
	public int getThreadUBound() {
		if (this.isDebug()) {
			return 1;
		}
		return thread_ubound;
	}

	/**
	 * A pushed filter is deep-copied with Json.copy, so merges and bracket edits cannot change the
	 * stored list. Otherwise schema and trigger filters are built from the same parameters and
	 * merged only when both are non-empty.
	 */
	@Override
	public List<Map<String, Object>> prepareFilter() {
		if (this.pushedFilter != null) {
			return (List<Map<String, Object>>) Json.copy(this.pushedFilter);
		}
		Map<String, Object> params = getFilterParams();
		DynamicObjectCollection filter_entries_schema = (DynamicObjectCollection) this.getSchema()
		        .get("filter_entries");
		DynamicObjectCollection filter_entries_trigger = trigger != null
		        ? (DynamicObjectCollection) this.getTrigger().get("filter_entries")
		        : new DynamicObjectCollection();
		List<Map<String, Object>> filter1 = prepareFilter(params, filter_entries_schema);
		List<Map<String, Object>> filter2 = prepareFilter(params, filter_entries_trigger);
		if (filter1.isEmpty()) {
			return filter2;
		}
		if (filter2.isEmpty()) {
			return filter1;
		}
		return merge(filter1, filter2);
	}

	/**
	 * Wraps each part in brackets and joins them with AND. For example schema [a = 1] and trigger
	 * [b = 2] become "(a = 1)" AND "(b = 2)", so links inside either part cannot bind across the
	 * parts. filter1 is changed in place and returned.
	 */
	private List<Map<String, Object>> merge(List<Map<String, Object>> filter1,
	        List<Map<String, Object>> filter2) {
		addLeftBracket(filter1);// 使用括号将所有子条件包括起来，以免集成方案与启动方案的子条件混在一起
		addLeftBracket(filter2);
		addRightBracket(filter1);
		addRightBracket(filter2);
		setFilterLink(filter1);
		filter1.addAll(filter2);
		return filter1;
	}

	/**
	 * Overwrites the link of the last schema item, which had nothing after it before the merge.
	 */
	private void setFilterLink(List<Map<String, Object>> filter1) {
		Map<String, Object> item = filter1.get(filter1.size() - 1);
		item.put(FILTER_LINK, "AND");
	}

	/**
	 * Appends to any existing right bracket, so ")" becomes "))".
	 */
	private void addRightBracket(List<Map<String, Object>> filter) {
		Map<String, Object> item = filter.get(filter.size() - 1);
		String s = D.s(item.get(FILTER_RIGHT_BRACKET));
		if (s == null) {
			s = ")";
		} else {
			s = s + ")";
		}
		item.put(FILTER_RIGHT_BRACKET, s);
	}

	/**
	 * Prepends to any existing left bracket, so "(" becomes "((".
	 */
	private void addLeftBracket(List<Map<String, Object>> filter) {
		Map<String, Object> item = filter.get(0);
		String s = D.s(item.get(FILTER_LEFT_BRACKET));
		if (s == null) {
			s = "(";
		} else {
			s = "(" + s;
		}
		item.put(FILTER_LEFT_BRACKET, s);
	}

	/**
	 * Each entry gives one filter item, or two when its value evaluates to a range; brackets and
	 * links are copied from the entry.
	 */
	private List<Map<String, Object>> prepareFilter(Map<String, Object> params,
	        DynamicObjectCollection filter_entries) {
		List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>();
		for (DynamicObject obj : filter_entries) {
			Object filter_column = obj.get(FILTER_COLUMN);
			Object compare = obj.get(FILTER_COMPARE);
			Object value = parseFilterValue(params, obj);
			checkFilterValue(filter_column, compare, value);
			if (value instanceof ValueRange) {
				handleValueRange(filter, obj, filter_column, (ValueRange<?>) value);
			} else {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put(FILTER_LEFT_BRACKET, obj.get(FILTER_LEFT_BRACKET));
				item.put(FILTER_COLUMN, filter_column);
				item.put(FILTER_COMPARE, compare);
				item.put(FILTER_VALUE, value);
				item.put(FILTER_RIGHT_BRACKET, obj.get(FILTER_RIGHT_BRACKET));
				item.put(FILTER_LINK, obj.get(FILTER_LINK));
				filter.add(item);
			}
		}
		return filter;
	}

	/**
	 * A range [lo, hi] becomes "(column >= lo AND" and "column <= hi)", with the entry's own
	 * brackets nested inside the new ones and its link on the second item.
	 */
	private void handleValueRange(List<Map<String, Object>> filter, DynamicObject obj, Object filter_column,
	        ValueRange<?> value) {
		ValueRange<?> range = (ValueRange<?>) value;
		Map<String, Object> item = new HashMap<String, Object>();
		String leftBracket = D.s(obj.get(FILTER_LEFT_BRACKET));
		String rightBracket = D.s(obj.get(FILTER_RIGHT_BRACKET));
		item.put(FILTER_LEFT_BRACKET, leftBracket == null ? "(" : "(" + leftBracket);
		item.put(FILTER_COLUMN, filter_column);
		item.put(FILTER_COMPARE, ">=");
		item.put(FILTER_VALUE, range.getLBound());
		item.put(FILTER_LINK, "AND");
		filter.add(item);

		item = new HashMap<String, Object>();
		item.put(FILTER_COLUMN, filter_column);
		item.put(FILTER_COMPARE, "<=");
		item.put(FILTER_VALUE, range.getUBound());
		item.put(FILTER_RIGHT_BRACKET, rightBracket == null ? ")" : rightBracket + ")");
		item.put(FILTER_LINK, obj.get(FILTER_LINK));
		filter.add(item);
	}

	/**
	 * The value is the fixed value, else the parameter named by filter_value_var, and is then
	 * passed through ExprEvaluator.calc with this object as context.
	 */
	private Object parseFilterValue(Map<String, Object> params, DynamicObject obj) {
		Object value = obj.get("filter_value_fixed");
		value = getFilterValue(params, obj, value);
		value = ExprEvaluator.calc(value, this, null, null);
		return value;
	}

	/**
	 * Only IS_NULL and IS_NOT_NULL accept a null value; any other operator raises IscBizException
	 * naming the column.
	 */
	private void checkFilterValue(Object filter_column, Object compare, Object value) {
		if (value == null && !"IS_NULL".equals(compare) && !"IS_NOT_NULL".equals(compare)) {
			throw new IscBizException(String.format(ResManager.loadKDString("条件字段(%s)没有设置比较值！",
			        "DataCopyParam_60", "isc-iscb-platform-core", new Object[0]), filter_column));
		}
	}

	private Object getFilterValue(Map<String, Object> params, DynamicObject obj, Object value) {
		if (D.s(value) != null) {
			return value;
		}
		String filter_value_var = obj.getString("filter_value_var");
		return params.get(filter_value_var);
	}

	/**
	 * Needs a trigger with publisher_queue_id set; an id of 0 raises IscBizException.
	 */
	@Override
	public DynamicObject getPublisherQueue() {
		long id = D.l(this.trigger.get("publisher_queue_id"));
		if (id == 0) {
			throw new IscBizException(
			        ResManager.loadKDString("启动方案没有配置“消息发布主题”！", "DataCopyParam_38",
			                "isc-iscb-platform-core", new Object[0]));
		}
		return PublishTopicSchema.get(id).getConfig();
	}

	/**
	 * Needs at least one publisher queue on the trigger. Each row's property at index 1 supplies
	 * the topic whose config is returned.
	 */
	@Override
	public List<DynamicObject> getPublisherQueueList() {
		DynamicObjectCollection collection = (DynamicObjectCollection) this.trigger.get("publisher_queues");
		if (collection.size() == 0) {
			throw new IscBizException(String.format(
			        ResManager.loadKDString("编码为%s的启动方案没有配置“消息发布主题”", "DataCopyParam_61", "isc-iscb-platform-core",
			                new Object[0]),
			        this.trigger.get("number")));
		}
		List<DynamicObject> list = new ArrayList<DynamicObject>();

		for (DynamicObject object : collection) {
			DynamicObject obj = (DynamicObject) object.get(1);
			long id = D.l(obj.getPkValue());
			list.add(PublishTopicSchema.get(id).getConfig());
		}
		return list;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public int[] getRetryIntervals() {
		return retryIntervals;
	}

	/**
	 * Created once, on first call, and closed by dispose.
	 */
	public synchronized ConnectionWrapper getThisConnection() {
		if (this.this_connection == null) {
			this.this_connection = new JdbcConnectionWrapper(new SelfConnection(), new SelfConnectionFactory(), null);
		}
		return this.this_connection;
	}

	/**
	 * A positive trigger value is raised to at least 500, so 200 becomes 500 and 800 stays 800;
	 * zero or negative leaves 0.
	 */
	private void initTaskSize() {
		if (this.trigger != null) {
			int v = D.i(this.trigger.getInt("taskSize"));
			if (v > 0) {
				this.taskSize = Math.max(v, 500);
			}
		} else {
			this.taskSize = 0;
		}
	}

	public int getTaskSize() {
		return taskSize;
	}

	public String getSchemaNumber() {
		if (this.schema != null) {
			return this.schema.getString("number");
		} else {
			return null;
		}
	}

	/**
	 * Without a trigger the limit is Integer.MAX_VALUE; a trigger value of zero or less gives 500.
	 */
	public void initMaxErrorLogRecordCount() {
		if (this.trigger == null) {
			maxErrorLogRecordCount = Integer.MAX_VALUE;
		} else {
			int logRecordCount = D.i(this.trigger.get("log_record_count"));
			if (logRecordCount <= 0) {
				maxErrorLogRecordCount = 500;
			} else {
				maxErrorLogRecordCount = logRecordCount;
			}
		}
	}

	public int getMaxErrorLogRecordCount() {
		return maxErrorLogRecordCount;
	}

	/**
	 * Prefixes the trigger number with "T:", or the schema number with "S:" when there is no
	 * trigger, trimmed to 50 characters.
	 */
	@Override
	public String getDataProducerDesc() {
		DynamicObject t = this.getTrigger();
		if (t != null) {
			return StringUtil.trim("T:" + t.getString("number"), 50);
		}
		DynamicObject s = this.getSchema();
		return StringUtil.trim("S:" + s.getString("number"), 50);
	}

	/**
	 * Allows a single change from the unset value; a second call raises IscBizException carrying
	 * the value already set.
	 */
	public void setMaxCount(int maxCount) {
		if (this.maxCount == Integer.MAX_VALUE) {
			this.maxCount = maxCount;
		} else {
			throw new IscBizException(String.format(
			        ResManager.loadKDString("允许读取的最大行数已设置为（%s），不可改写！", "DataCopyParam_62",
			                "isc-iscb-platform-core", new Object[0]),
			        this.maxCount));
		}
	}

	@Override
	public int getMaxCount() {
		return this.maxCount;
	}

	/**
	 * Same precedence as getTaskNumber: execution, then trigger, then schema.
	 */
	public Pair<TraceType, DynamicObject> getTraceInfo() {
		if (this.getExecution() != null) {
			return new Pair<>(TraceType.EXE_DCE, this.getExecution());
		}
		if (this.getTrigger() != null) {
			return new Pair<>(TraceType.EXE_DCT, this.getTrigger());
		}
		return new Pair<>(TraceType.EXE_DCS, this.getSchema());
	}

	/**
	 * A timeout of zero or less leaves the script's own default in place.
	 */
	private void setMappingScriptTimeOut(Script script) {
		int scriptTimeout = D.i(SystemParamServiceHelper.loadAppParameterFromCache(AppParameterServiceHelper.getAppParam(), "script_timeout"));
		if (scriptTimeout > 0) {
			script.setTimeout(scriptTimeout * 1000);
		}
	}

	/**
	 * Every override forwards to the enclosing instance, so provider calls see this object's
	 * filters, scripts, decorators and connections, and its lazy state is built only once
	 * whichever side asks first.
	 */
	private AbstractDataCopyProvider createDataCopyProvider(long src_schema_id) {
		return new AbstractDataCopyProvider(MetaDataSchema.get(src_schema_id)) {

			@Override
			public Pair<String, String> getTaskNumber() {
				return DataCopyParam.this.getTaskNumber();
			}

			@Override
			public Counter getCounter() {
				return DataCopyParam.this.getCounter();
			}

			@Override
			public SourceDataDecorator getSourceDataDecorator() {
				return DataCopyParam.this.getSourceDataDecorator();
			}

			@Override
			public Object getPushedData() {
				return DataCopyParam.this.getPushedData();
			}

			@Override
			public Script getReaderScript() {
				return DataCopyParam.this.getReaderScript();
			}

			@Override
			public Map<String, Object> getSourceRequires() {
				return DataCopyParam.this.getSourceRequires();
			}

			@Override
			public Script getSrcDataRetrieveScript() {
				return DataCopyParam.this.getSrcDataRetrieveScript();
			}

			@Override
			public Map<String, Object> getFilterParams() {
				return DataCopyParam.this.getFilterParams();
			}

			@Override
			public List<Map<String, Object>> prepareFilter() {
				return DataCopyParam.this.prepareFilter();
			}

			@Override
			public boolean supportsFileCopy() {
				return DataCopyParam.this.supportsFileCopy();
			}

			@Override
			public String getSourceTsField() {
				return DataCopyParam.this.getSourceTsField();
			}

			@Override
			public boolean hasConfigSourceTsField() {
				return DataCopyParam.this.hasConfigSourceTsField();
			}

			@Override
			public String getExecutionId() {
				return DataCopyParam.this.getExecutionId();
			}

			@Override
			public List<Pair<String, String>> getOrderBy() {
				return DataCopyParam.this.getOrderBy();
			}

			@Override
			public Map<String, Pair<Schema, String>> getSourceRefTables() {
				return DataCopyParam.this.getSourceRefTables();
			}

			@Override
			public Map<String, Triple<Schema, String, String>> getSourceEntryTables() {
				return DataCopyParam.this.getSourceEntryTables();
			}

			@Override
			public ConnectionWrapper getSourceConnection() {
				return DataCopyParam.this.getSourceConnection();
			}

			@Override
			public int getMaxCount() {
				return DataCopyParam.this.getMaxCount();
			}
		};
	}

	/**
	 * Forwards each target-side call to the enclosing instance, which keeps batch mode, judge
	 * fields and actions consistent between consumer and transformer.
	 */
	private AbstractDataCopyConsumer createDataCopyConsumer(long tar_schema_id) {
		return new AbstractDataCopyConsumer(MetaDataSchema.get(tar_schema_id)) {
			@Override
			public Counter getCounter() {
				return DataCopyParam.this.getCounter();
			}

			@Override
			public Map<String, List<String>> getTargetJudgeFields() {
				return DataCopyParam.this.getTargetJudgeFields();
			}

			@Override
			public void saveTargetErrorLog(Throwable error, Map<String, Object> tar) {
				DataCopyParam.this.saveTargetErrorLog(error, tar);
			}

			@Override
			public List<String> getJudgeFields() {
				return DataCopyParam.this.getJudgeFields();
			}

			@Override
			public boolean targetToMQ() {
				return DataCopyParam.this.targetToMQ();
			}

			@Override
			public boolean targetIsMQS() {
				return DataCopyParam.this.targetIsMQS();
			}

			@Override
			public String getDataProducerDesc() {
				return DataCopyParam.this.getDataProducerDesc();
			}

			@Override
			public String getTargetDataHandler() {
				return DataCopyParam.this.getTargetDataHandler();
			}

			@Override
			public Script getTargetDataScript() {
				return DataCopyParam.this.getTargetDataScript();
			}

			@Override
			public boolean isBatchMode() {
				return DataCopyParam.this.isBatchMode();
			}

			@Override
			public boolean isRollbackOnError() {
				return DataCopyParam.this.isRollbackOnError();
			}

			@Override
			public boolean isBreakOnError() {
				return DataCopyParam.this.isBreakOnError();
			}

			@Override
			public Map<String, Pair<Table, String>> getTargetEntryTables() {
				return DataCopyParam.this.getTargetEntryTables();
			}

			@Override
			public boolean supportsBizBatchAction() {
				return DataCopyParam.this.supportsBizBatchAction();
			}

			@Override
			public DynamicObject getPublisherQueue() {
				return DataCopyParam.this.getPublisherQueue();
			}

			@Override
			public List<DynamicObject> getPublisherQueueList() {
				return DataCopyParam.this.getPublisherQueueList();
			}

			@Override
			public ConnectionWrapper getTargetConnection() {
				return DataCopyParam.this.getTargetConnection();
			}

			@Override
			public Collection<String> getTargetFields(String table_name) {
				return DataCopyParam.this.getTargetFields(table_name);
			}

			@Override
			public String getProxyUser(Map<String, Object> data) {
				return DataCopyParam.this.getProxyUser(data);
			}

			@Override
			public List<String> getTargetActions() {
				return DataCopyParam.this.getTargetActions();
			}

			@Override
			public Map<String, Object> getTargetActionParams() {
				return DataCopyParam.this.getTargetActionParams();
			}

			@Override
			public int getBatchSize() {
				return DataCopyParam.this.getBatchSize();
			}

			@Override
			public Pair<String, String> getTaskInfo() {
				return DataCopyParam.this.getTaskInfo();
			}

			@Override
			public Map<String, Object> getFilterParams() {
				return DataCopyParam.this.getFilterParams();
			}
		};
	}

	/**
	 * Created on first call with the schema id as text and reused afterwards; unlike the other
	 * lazy getters, this one is not synchronized.
	 */
	public DataCopyDebuggableResource getDebuggableResource() {
		DataCopyDebuggableResource res = this.res;
		if (res == null) {
			String id = D.s(this.getSchema().get("id"));
			this.res = res = new DataCopyDebuggableResource(id);
		}
		return res;
	}

	/**
	 * Only execution-based runs can be debugged, matched by execution number.
	 */
	public boolean isDebug() {
		if (this.execution == null) {
			return false;
		}
		return DataCopyDebugger.isDebug(execution.getString("number"));
	}

	/**
	 * In debug runs, registers the outline shown by the debugger: schema name, input, an opening
	 * brace, decorators, input part two, attachments, mapping, output, a closing brace and a hint
	 * line.
	 */
	private void innerRegisterLine() {
		if (this.isDebug()) {
			DataCopyDebugger.registerLine(this, "", "// " + schema.get("name"));
			DataCopyInput.registerLine(this);
			DataCopyDebugger.registerLine(this, "", "{");
			registerDecoratorLine(this);
			DataCopyInput.registerLine2(this);
			DataCopyAttachment.registerLine(this);
			DataCopyMapping.registerLine(this);
			DataCopyOutput.registerLine(this);
			DataCopyDebugger.registerLine(this, "", "}");
			DataCopyDebugger.registerLine(this, "", ResManager.loadKDString(
			        "// 在“表达式”输入 #vars 查询环境变量列表", "DataCopyParam_64", "isc-iscb-platform-core", new Object[0]));
		}
	}
}
