/*
 * Turns one source record (a map) into a target record using the field-mapping rows in the
 * schema's "mapping_entries" collection, then runs the optional mapping script, then checks the
 * candidate-key values for duplicates. The mapping lists are built lazily on first use by
 * createMapping and split into entries evaluated against the source map and entries evaluated
 * afterwards against the partly built target map. Each entry's value passes through an optional
 * value conversion rule and an optional aggregation, with conversion results kept in an LRU cache
 * keyed by the value's string form and the rule. Per-field failures are collected and raised
 * together through handleErrors. The duplicate buffer, conversion cache and mapping lists are
 * instance state shared across calls and guarded by synchronized methods.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.connector.webapi.DynamicObjectContext;
import kd.isc.iscb.platform.core.consume.ConsumeUtil;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.dc.e.d.Util;
import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.platform.core.dc.e.v.AggregationFactory;
import kd.isc.iscb.platform.core.dc.e.v.Evaluator;
import kd.isc.iscb.platform.core.dc.e.v.EvaluatorFactory;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.DecodeFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.EncodeFunction;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.platform.core.vc.ValueConversionRule;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleConfig;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.data.LRUMap;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Quad;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class DataCopyMapping {
	private DataCopyTransformer param;
	/**
	 * Entries whose evaluator runs on the source map; null until createMapping succeeds, and reset
	 * to null after a failed build so the next call retries.
	 */
	private List<Quad<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation>> mapping_before_assembling;
	/**
	 * Entries evaluated after the source pass, reading from and writing to the target map itself.
	 */
	private List<Quad<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation>> mapping_after_assembling;
	/**
	 * Maps the 64-bit hash of each candidate-key string to its 32-bit hash; a key whose two hashes
	 * both match a stored pair counts as a duplicate. Sized 8192.
	 */
	private LRUMap<Long, Integer> buffer = new LRUMap<Long, Integer>(8192);
	/**
	 * Holds the result of a conversion rule per (string value, rule) pair; a failure is stored as
	 * the IscBizException itself, so a failing value is not run again while cached.
	 */
	private LRUMap<Pair<String, ValueConversionRule>, Object> value_conver_cache = new LRUMap<Pair<String, ValueConversionRule>, Object>(
			8192);
	/**
	 * Rules created while building the mapping; each is exposed to the mapping script under its
	 * name, and the list is cleared when the build fails.
	 */
	private List<ValueConversionRule> rules = new ArrayList<ValueConversionRule>();
	private IscRuntimeInfo info = IscRuntimeInfo.get();

	public DataCopyMapping(DataCopyTransformer param) {
		this.param = param;
	}

	public DataCopyTransformer getParam()
	{
	    return param;
	}

	/**
	 * The result is a new insertion-ordered map, so top-level target keys keep the order in which
	 * mappings set them.
	 */
	public Map<String, Object> translateAll(Map<String, Object> src) {
		Map<String, Object> tar = new LinkedHashMap<String, Object>();
		translateAll(src, tar);
		return tar;
	}

	/**
	 * Order matters: source-side mappings fill tar first, target-side mappings then read those
	 * values, collected errors are raised before the script runs, and the duplicate check sees the
	 * values as the script left them. The failure counter grows only when something throws; the
	 * total counter grows on every call.
	 */
	public void translateAll(Map<String, Object> src, Map<String, Object> tar) {
		DataCopyDebugger.trap(param, "field_mapping", src, null);
		try {
			List<IscBizException> errors = new ArrayList<IscBizException>(16);
			evalOnSource(src, tar, errors);
			evalOnTargets(tar, errors);
			handleErrors(errors);
			evalMappingScript(src, tar);
			checkDuplication(tar);
		} catch (Throwable e) {
			info.incDataCopyTransferFailedCount();
			throw e;
		} finally {
			info.incDataCopyTransferTotalCount();
		}
	}

	/**
	 * Registers debugger breakpoints for the field-mapping step and, when a mapping script exists,
	 * for the script step with an inline script action.
	 */
	public static void registerLine(DataCopyParam p) {
		DataCopyDebugger.registerLine(p, "field_mapping",
				ResManager.loadKDString("执行字段映射", "DataCopyMapping_17", "isc-iscb-platform-core"));
		if (p.getMappingScript() != null)
			DataCopyDebugger.registerLine(p, "script_mapping",
					ResManager.loadKDString("执行转换脚本", "DataCopyMapping_18", "isc-iscb-platform-core"),
					new InlineScriptDebuggerAction(p.getMappingScript().getProgram()));
	}

	/**
	 * Builds the script's variable context: the src and tar maps, both connections and service
	 * invokers, helper functions, filter params, schema info when a schema exists, this instance
	 * under a random key, and each conversion rule under its own name. Elapsed time is recorded in
	 * the finally block, so it is logged even when the script throws.
	 */
	private void evalMappingScript(Map<String, Object> src, Map<String, Object> target) {
		Script script = param.getMappingScript();
		if (script == null)
			return;

		DataCopyDebugger.trap(param, "script_mapping", src, target);
		Map<String, Object> ctx = new LinkedHashMap<String, Object>(rules.size() + 12);
		ctx.put("src", src);
		ctx.put("tar", target);
		ctx.put("$src", param.getSourceConnection());
		ctx.put("$tar", param.getTargetConnection());
		ctx.put("$tar_service", new ServiceInvoker(param.getTargetConnection(), null));
		ctx.put("$src_service", new ServiceInvoker(param.getSourceConnection(), null));
		ctx.put("$this", new SelfConnection());
		ctx.put("encode", new EncodeFunction());
		ctx.put("decode", new DecodeFunction());
		ctx.put("bizQuery", new BizQueryFunction());
		ctx.put("invokeMicroService", new MicroServiceInvoker());
		ctx.put("invokeMicroService2", new MicroServiceInvoker2());
		ctx.put("params", param.getFilterParams());
		ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
		ctx.put("invoke_api", new InvokeAPI());
		DynamicObject schema = param.getSchema();
		if (schema != null) {
			ctx.put("$schema_number", schema.getString("number"));
			ctx.put("$schema", new DynamicObjectContext(schema));
		}
		// Stored under the random MAPPING_KEY; get(ScriptContext) reads it back from inside script
		// functions.
		ctx.put(MAPPING_KEY, this);
		// Rules go in after the fixed entries, so a rule whose name equals one of those keys
		// replaces that entry.
		for (ValueConversionRule rule : rules)
			ctx.put(rule.name(), rule);
		long start = System.currentTimeMillis();
		try {
			script.eval(ctx);
		} finally {
			String title = ConsumeUtil.innerGetTitle(param.getSchema(), "mapping_script",
					ResManager.loadKDString("【转换脚本】：", "DataCopyMapping_0", "isc-iscb-platform-core"));
			IscConsumeInfo.recordOnce(start, param.getSchema(), title);
		}
	}

	/**
	 * Maps only the top-level candidate-key fields from the source, then runs just the target-side
	 * expressions flagged as super key, instead of translating the whole record.
	 */
	public Map<String, Object> translateJudgeFieldsOnly(Map<String, Object> src) {
		List<IscBizException> errors = new ArrayList<IscBizException>(16);
		Map<String, Object> target = evalOnSourceForJudgeFields(src, errors);
		evalOnTargetsForJudgeFields(target, errors);
		handleErrors(errors);
		return target;
	}

	/**
	 * Works like translateJudgeFieldsOnly but uses a caller-supplied field list for the source
	 * pass; the target pass is still limited to super-key expressions.
	 */
	public Map<String, Object> translateByAppointedField(Map<String, Object> src, List<String> fields) {
		List<IscBizException> errors = new ArrayList<IscBizException>(16);
		Map<String, Object> target = evalOnSourceForAppointedField(src, fields, errors);
		evalOnTargetsForJudgeFields(target, errors);
		handleErrors(errors);
		return target;
	}

	/**
	 * With no errors it returns; a single error is rethrown unchanged; several are merged into one
	 * exception whose message lists them and whose cause and stack trace come from the first
	 * error's cause.
	 */
	public static void handleErrors(List<IscBizException> errors) {
		switch (errors.size()) {
		case 0:
			return;

		case 1:
			throw errors.get(0);

		default:
			String message = generateMessage(errors);
			Throwable cause = errors.get(0).getCause();
			IscBizException e = new IscBizException(message, cause);
			e.setStackTrace(cause.getStackTrace());
			throw e;
		}
	}

	/**
	 * Numbers each distinct message, skipping any message already contained in the text so far;
	 * for example errors "A", "B", "A" give "1．A", a blank line, then "2．B". Once the text grows
	 * beyond 256000 characters, "..." is appended and the loop stops.
	 */
	private static String generateMessage(List<IscBizException> errors) {
		StringBuilder sb = new StringBuilder();
		int index = 0;
		for (Exception e : errors) {
			String message = StringUtil.getMessage(e);
			if (sb.indexOf(message) < 0) {
				if (sb.length() > 0)
					sb.append("\r\n\r\n");
				index++;
				sb.append(index).append('．').append(message);
			}
			if (sb.length() > 2560 * 100) { // 只显示前面部分
				sb.append("...");
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Only top-level target fields named in fields are mapped; nested target paths are skipped.
	 */
	private Map<String, Object> evalOnSourceForAppointedField(Map<String, Object> src, List<String> fields,
			List<IscBizException> errors) {
		Map<String, Object> tar = new LinkedHashMap<String, Object>();
		for (Quad<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation> p : getMappingBeforeAssembling()) {
			if (isMasterJudgeField(p.getA(), fields))
				execMapping(src, tar, p, errors);
		}
		return tar;
	}

	/**
	 * Joins the candidate-key values into one key string and hashes its UTF-8 bytes twice, so the
	 * synchronized check below compares two numbers instead of the string. Without candidate keys
	 * nothing is checked.
	 */
	private void checkDuplication(Map<String, Object> target) {
		List<String> judgeFields = param.getJudgeFields();
		if (judgeFields.size() == 0)
			return;
		String keys = TableUtil.calcKeys(target, judgeFields);
		byte[] bytes = keys.getBytes(D.UTF_8);
		Long hash64 = Hash.mur64(bytes);
		Integer hash32 = Hash.mur32(bytes);
		checkDuplication(judgeFields, keys, hash64, hash32);
	}

	/**
	 * If the 64-bit hash is already stored with the same 32-bit hash, the key is reported as a
	 * duplicate; otherwise the pair is stored. The message names the candidate-key fields and the
	 * key string. Synchronized so concurrent translations on one instance see a consistent buffer.
	 */
	private synchronized void checkDuplication(List<String> judgeFields, String keys, Long hash64, Integer hash32) {
		if (!hash32.equals(buffer.get(hash64))) {
			buffer.put(hash64, hash32);
		} else
			throw new IscBizException(String.format(
					ResManager.loadKDString("源系统中存在多条候选键【%1$s】值重复的数据，请调整候选键或对源系统中重复数据进行修复，重复值：%2$s",
							"DataCopyMapping_12", "isc-iscb-platform-core"),
					judgeFields, keys));
	}

	/**
	 * tar is both input and output, so each target-side entry sees values set by the source pass
	 * and by earlier target-side entries.
	 */
	private void evalOnTargets(Map<String, Object> target, List<IscBizException> errors) {
		for (Quad<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation> p : getMappingAfterAssembling()) {
			execMapping(target, target, p, errors);
		}
	}

	/**
	 * Only ExprEvaluator entries marked as super key are run; other target-side entries are left
	 * out.
	 */
	private void evalOnTargetsForJudgeFields(Map<String, Object> target, List<IscBizException> errors) {
		for (Quad<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation> p : getMappingAfterAssembling()) {
			Evaluator e = p.getB();
			if (e instanceof ExprEvaluator && ((ExprEvaluator) e).isSuperKey())
				execMapping(target, target, p, errors);
		}
	}

	private Map<String, Object> evalOnSource(Map<String, Object> src, Map<String, Object> tar,
			List<IscBizException> errors) {
		for (Quad<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation> p : getMappingBeforeAssembling()) {
			execMapping(src, tar, p, errors);
		}
		return tar;
	}

	/**
	 * Evaluates one entry and writes the value into tar. Without aggregation the value is only
	 * converted; with aggregation and no rule it is only aggregated; with both, runAt decides
	 * whether aggregation comes before or after conversion. Any exception becomes a collected
	 * error naming both fields, so one bad field does not stop the others.
	 */
	private void execMapping(Map<String, Object> src, Map<String, Object> tar,
			Quad<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation> p, List<IscBizException> errors) {
		PropertyAssembler assembler = p.getA();
		Evaluator evaluator = p.getB();
		try {
			ValueConversionRule rule = p.getC();
			Aggregation aggregation = p.getD();
			Object value = evaluator.eval(param, src, assembler);
			if (aggregation == null) {
				value = convert(assembler, value, rule, errors, evaluator);
			} else {
				if (rule == null) {
					value = aggregation.calc(value, src);
				} else {
					if (aggregation.runAt() == Aggregation.RunAt.BEFORE_VALUE_CONVERT) {
						value = aggregation.calc(value, src);
						value = convert(assembler, value, rule, errors, evaluator);
					} else {
						value = convert(assembler, value, rule, errors, evaluator);
						value = aggregation.calc(value, src);
					}
				}
			}
			// A conversion failure has already been added to errors by convert and shows up here
			// as null, which is still written.
			assembler.set(tar, value);
		} catch (Exception err) {
			String message = "字段映射失败，字段：" + evaluator + " -> " + assembler + "。原因：" + StringUtil.getCascadeMessage(err);
			errors.add(new IscBizException(message, err));
		}
	}

	private Map<String, Object> evalOnSourceForJudgeFields(Map<String, Object> src, List<IscBizException> errors) {
		Map<String, Object> tar = new LinkedHashMap<String, Object>();
		List<String> judgeFields = param.getJudgeFields();
		for (Quad<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation> p : getMappingBeforeAssembling()) {
			if (isMasterJudgeField(p.getA(), judgeFields))
				execMapping(src, tar, p, errors);
		}
		return tar;
	}

	/**
	 * True only for a single-segment target path whose field is in the list; entry fields such as
	 * "a.b" never qualify.
	 */
	private boolean isMasterJudgeField(PropertyAssembler a, List<String> judgeFields) {
		return a.getPathLength() == 1 && judgeFields.contains(a.getField());
	}

	/**
	 * Arrays are converted element by element; any other value is converted as one value; with no
	 * rule the value is returned unchanged.
	 */
	private Object convert(PropertyAssembler assembler, Object value, ValueConversionRule rule,
			List<IscBizException> errors, Evaluator evaluator) {
		if (rule == null)
			return value;
		if (value instanceof Object[])
			return convertArray(assembler, (Object[]) value, rule, errors, evaluator);
		else
			return convertValue(assembler, value, rule, errors, evaluator);
	}

	/**
	 * Public one-off conversion with no assembler or evaluator; any conversion failure is thrown
	 * at once through handleErrors.
	 */
	public Object convert(Object value, ValueConversionRule rule) {
		List<IscBizException> errors = new ArrayList<IscBizException>(1);
		Object tar = convert(null, value, rule, errors, null);
		handleErrors(errors);
		return tar;
	}

	/**
	 * The value is turned into a string before the lookup, so the cache key depends only on that
	 * string and the rule. A cached exception is added to errors if not already in the list and
	 * yields null; an empty-string result is also returned as null. A null result cannot be told
	 * apart from a cache miss, so it is recomputed each time.
	 */
	private Object convertValue(PropertyAssembler assembler, Object value, ValueConversionRule rule,
			List<IscBizException> errors, Evaluator evaluator) {
		String src = D.s(value);
		Pair<String, ValueConversionRule> key = new Pair<String, ValueConversionRule>(src, rule);
		Object tar = getFromCache(key);
		if (tar == null) {
			tar = innerRunRule(assembler, rule, src, evaluator);
			putToCache(key, tar);
		}
		if (tar instanceof IscBizException) {
			if (!errors.contains(tar))
				errors.add((IscBizException) tar);
			return null;
		} else {
			return "".equals(tar) ? null : tar;
		}
	}

	/**
	 * Exceptions are returned rather than thrown, so convertValue can cache them like normal
	 * results.
	 */
	private Object innerRunRule(PropertyAssembler assembler, ValueConversionRule rule, String src, Evaluator evaluator) {
		try {
			return ValueConversionRuleFactory.run(assembler, rule, src);
		} catch (Exception err) {
			return wrapException(assembler, evaluator, src, err);
		}
	}

	/**
	 * Builds a message naming the source field, its value and the target field, followed by the
	 * cascaded cause messages.
	 */
	public static Object wrapException(Object assembler, Object evaluator, Object src, Exception err) {
		StringBuilder sb = new StringBuilder();
		sb.append("源字段\"").append(evaluator).append("\"的值为\"").append(src).append("\"，到目标单字段\"").append(assembler)
				.append("\"转换失败。\n").append(StringUtil.getCascadeMessage(err));
		return new IscBizException(sb.toString(), err);
	}

	private synchronized void putToCache(Pair<String, ValueConversionRule> key, Object tar) {
		value_conver_cache.put(key, tar);
	}

	private synchronized Object getFromCache(Pair<String, ValueConversionRule> key) {
		Object t = value_conver_cache.get(key);
		return t;
	}

	/**
	 * Writes the converted elements back into the given array, so the caller's array is changed
	 * and then returned.
	 */
	private Object convertArray(PropertyAssembler assembler, Object[] values, ValueConversionRule rule,
			List<IscBizException> errors, Evaluator evaluator) {
		for (int i = 0; i < values.length; i++) {
			values[i] = convert(assembler, values[i], rule, errors, evaluator);
		}
		return values;
	}

	/**
	 * Synchronized so createMapping runs at most once at a time and concurrent callers get the
	 * finished lists.
	 */
	private synchronized List<Quad<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation>> getMappingBeforeAssembling() {
		createMapping();
		return mapping_before_assembling;
	}

	private synchronized List<Quad<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation>> getMappingAfterAssembling() {
		createMapping();
		return mapping_after_assembling;
	}

	/**
	 * Assembler and evaluator pairs for rows marked candidate_key whose target column has no dot.
	 */
	private List<Pair<PropertyAssembler, Evaluator>> judgeFieldsEvaluators;

	public synchronized List<Pair<PropertyAssembler, Evaluator>> getJudgeFieldsEvaluators() {
		createMapping();
		return judgeFieldsEvaluators;
	}

	/**
	 * The build is guarded by mapping_before_assembling. On any configuration error that field is
	 * reset and rules cleared, so the next call rebuilds everything from scratch, and the
	 * collected errors are then thrown.
	 */
	private void createMapping() {
		if (mapping_before_assembling != null)
			return;

		mapping_before_assembling = new ArrayList<Quad<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation>>();
		mapping_after_assembling = new ArrayList<Quad<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation>>(
				1);
		judgeFieldsEvaluators = new ArrayList<Pair<PropertyAssembler, Evaluator>>(2);
		// counter tracks how many rows target each column; entry_source maps each target entry
		// path to the source entry path it is copied from.
		Map<String, Integer> counter = new HashMap<String, Integer>();
		Map<String, String> entry_source = new HashMap<String, String>();
		List<IscBizException> errors = new ArrayList<IscBizException>(16);
		createMapping(counter, entry_source, errors);
		if (!errors.isEmpty()) {
			mapping_before_assembling = null;
			rules.clear();
		}
		handleErrors(errors);
	}

	/**
	 * A bad row is recorded and the loop goes on, so every configuration error is reported
	 * together. After that, each target entry fed from a source entry gets its extra $id and $pk
	 * mappings.
	 */
	private void createMapping(Map<String, Integer> counter, Map<String, String> entry_source,
			List<IscBizException> errors) {
		for (DynamicObject obj : (DynamicObjectCollection) param.getSchema().get("mapping_entries")) {
			try {
				createMappingEntry(obj, counter, entry_source);
			} catch (Exception e) {
				String tar = D.s(obj.get("mapping_tar_column"));
				String src = D.s(obj.get("mapping_src_column"));
				String message = "字段映射配置错误，字段：" + src + " -> " + tar + "。原因：" + StringUtil.getCascadeMessage(e);
				errors.add(new IscBizException(message, e));
			}
		}
		for (Map.Entry<String, String> e : entry_source.entrySet()) {
			try {
				createOtherMappingEntry(e);
			} catch (IscBizException err) {
				String tar = e.getKey();
				String src = e.getValue();
				String message = "字段映射配置错误，字段：" + src + " -> " + tar + "。原因：" + StringUtil.getCascadeMessage(err);
				errors.add(new IscBizException(message, err));
			}
		}
	}

	/**
	 * For a target entry with a non-empty source entry and a known target primary key, adds two
	 * source-side mappings: the entry's $id from the source entry's $id, and the entry's $pk set
	 * to the primary key name as a fixed value.
	 */
	private void createOtherMappingEntry(Map.Entry<String, String> e) {
		String tar_entry = e.getKey();
		String src_entry = e.getValue();
		if (src_entry.length() > 0) {
			String targetPK = param.findTargetEntryPK(tar_entry.split("\\."));
			if (targetPK != null) {
				{
					PropertyAssembler assembler = new PropertyAssembler(param, tar_entry + "." + "$id", 0);
					Evaluator evaluator = EvaluatorFactory.get(src_entry + "." + "$id", null, null);
					mapping_before_assembling.add(
							new Quad<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation>(assembler,
									evaluator, null, null));
				}
				{
					PropertyAssembler assembler = new PropertyAssembler(param, tar_entry + "." + "$pk", 0);
					Evaluator evaluator = EvaluatorFactory.get(null, targetPK, null);
					mapping_before_assembling.add(new Quad<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation>(
							assembler, evaluator, null, null));
				}
			}
		}
	}

	/**
	 * Rows with no target column, or with neither a source column nor a fixed value, are skipped.
	 * The rule is looked up before that check, so it is added to rules even for a skipped row.
	 */
	private void createMappingEntry(DynamicObject obj, Map<String, Integer> counter,
			Map<String, String> entry_source) {
		String tar = D.s(obj.get("mapping_tar_column"));
		String fixed_value = D.s(obj.get("fixed_value"));
		String src = D.s(obj.get("mapping_src_column"));
		ValueConversionRule rule = getValueConversionRule(obj);
		if (tar == null || src == null && fixed_value == null)
			return;

		// Each further row for the same target column takes the next index from counter, so
		// several rows can write the same column at different positions.
		int index = D.i(counter.get(tar));
		PropertyAssembler a = new PropertyAssembler(param, tar, index);
		index++;
		counter.put(tar, index);

		String aggr = D.s(obj.get("aggr_fn"));
		Evaluator e = EvaluatorFactory.get(src, fixed_value, a);
		Aggregation ag = AggregationFactory.get(src, aggr);
		checkAggrCompatibility(rule, ag);

		// runOnSource decides which pass handles the entry: source-side entries go to the first
		// list, all others to the target-side list.
		if (e.runOnSource()) {
			mapping_before_assembling
					.add(new Quad<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation>(a, e, rule, ag));
		} else {
			mapping_after_assembling
					.add(new Quad<PropertyAssembler, Evaluator, ValueConversionRule, Aggregation>(a, e, rule, ag));
		}
		collectEntryMapping(entry_source, tar, src, fixed_value, aggr);

		// The column is read again from obj, and only top-level target columns are kept as
		// candidate keys.
		if (D.x(obj.get("candidate_key")) && !obj.getString("mapping_tar_column").contains(".")) {
			judgeFieldsEvaluators.add(new Pair<PropertyAssembler, Evaluator>(a, e));
		}
	}

	/**
	 * An aggregation that must run without conversion rejects a configured rule, so the conflict
	 * is raised when the mapping is built rather than for each record.
	 */
	private void checkAggrCompatibility(ValueConversionRule rule, Aggregation ag) {
		if (rule == null || ag == null)
			return;
		if (ag.runAt() == Aggregation.RunAt.WITHOUT_VALUE_CONVER) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("聚合运算（%s）不能与值转换规则一起使用！", "DataCopyMapping_16",
							"isc-iscb-platform-core"), ag));
		}
	}

	/**
	 * Records which source entry feeds a target entry, only for mappings without aggregation or
	 * fixed value. When several rows map into the same target entry, the longest source entry path
	 * wins; for example "e1" and then "e1.sub" keeps "e1.sub".
	 */
	private void collectEntryMapping(Map<String, String> entry_source, String tar, String src, String fixed_value,
			String aggr) {
		String tar_entry = getLongestEntryPath(tar, param.getTargetEntryTables().keySet(), param.getTargetProperties());
		if (tar_entry == null)
			return;
		if (aggr != null) {
			return;
		}
		String prior = entry_source.get(tar_entry);
		if ("".equals(prior) || fixed_value != null) { // 分录已经确定为固定值
			return;
		}
		String src_entry = getLongestEntryPath(src, param.getSourceEntryTables().keySet(),
				param.getSourceProperties());
		if (src_entry == null)
			return;

		if (prior == null || src_entry.length() > prior.length())
			entry_source.put(tar_entry, src_entry);
	}

	/**
	 * Returns null for a path without a dot. Otherwise it prefers the entry property found by Util
	 * and falls back to the parent path when that is a known entry table alias; for example
	 * "items.qty" with alias "items" gives "items".
	 */
	private String getLongestEntryPath(String propPath, Set<String> entryTableAlias,
			Map<String, DataType> properties) {
		int i = propPath.lastIndexOf('.');
		if (i < 0)
			return null;
		String entryPath = Util.getLongestEntryProperty(properties, propPath);
		if (entryPath == null && entryTableAlias.contains(propPath.substring(0, i)))
			entryPath = propPath.substring(0, i);
		return entryPath;
	}

	/**
	 * Reloads the rule configuration by its primary key, then builds the rule from both
	 * connections; each built rule is added to rules.
	 */
	private ValueConversionRule getValueConversionRule(DynamicObject obj) {
		DynamicObject rule_cfg = (DynamicObject) obj.get("value_conver_rule");
		ValueConversionRule rule = null;
		if (rule_cfg != null) {
			rule_cfg = ValueConversionRuleConfig.getById(D.l(rule_cfg.getPkValue()));
			rule = ValueConversionRuleFactory.getRule(rule_cfg, param.getSourceConnection(),
					param.getTargetConnection());
			rules.add(rule);
		}
		return rule;
	}

	/**
	 * Returns the instance that evalMappingScript put into the script context.
	 */
	public static DataCopyMapping get(ScriptContext ctx) {
		return (DataCopyMapping) kd.isc.iscb.util.script.Util.get(ctx, MAPPING_KEY);
	}

	/**
	 * Generated once per class load, so no script variable name can collide with it by accident.
	 */
	private static final String MAPPING_KEY = UUID.randomUUID().toString();

}
