/*
 * Builds a release of a service flow: the source record's fields, variables, resources and diagram
 * JSON are flattened into an ordered definition map, stored as a new release record and parsed
 * into a Flow whose triggers are then enabled. releaseDefine runs these steps in a fixed order.
 * The source record is saved before the risky steps, and any failure after that marks it as not
 * released again. enableDefine and disableDefine only act on a flow that already has a release,
 * and only toggle its triggers.
 */
package kd.isc.iscb.platform.core.sf;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Json;

public class ServiceFlowReleaser implements Const {
	private static final String FIELD_ENABLE = "enable";
	private static final String FIELD_IS_RELEASED = "is_released";
	private static final String FIELD_NUMBER = "number";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_VERSION = "version";
	private static final String FIELD_INIT_MODE = "init_mode";

	/**
	 * Uses a LinkedHashMap so the definition keeps its insertion order: basics first, then
	 * variables, resources, diagram and disable_trace. The map is later serialized into the
	 * release record.
	 */
	public static Map<String, Object> generateFlowDefine(DynamicObject obj) {
		Map<String, Object> define = new LinkedHashMap<String, Object>();
		setBasics(define, obj);

		define.put("variables", getVariables(obj));
		define.put("resources", getResources(obj));
		define.put("diagram", getDiagram(obj));
		define.put("disable_trace", TraceUtil.isDisableTrace(obj));

		return define;
	}

	private static Object getDiagram(DynamicObject obj) {
		Object diagram = Json.toObject(obj.getString("define_json_tag"));
		// Fails the whole release when the stored diagram text does not produce an object, so a
		// flow without a diagram can never be released.
		if (diagram == null) {
			throw new IllegalArgumentException(ResManager.loadKDString("没有流程图配置信息！", "ServiceFlowReleaser_0", "isc-iscb-platform-core", new Object[0]));
		}
		return diagram;
	}

	private static List<Map<String, Object>> getResources(DynamicObject obj) {
		DynamicObjectCollection items = obj.getDynamicObjectCollection("resources");
		List<Map<String, Object>> resources = new ArrayList<Map<String, Object>>(items.size());
		for (DynamicObject o : items) {
			Map<String, Object> v = new LinkedHashMap<String, Object>();
			String category = D.s(o.get("res_category"));
			// Only the copied category is upper-cased; the record keeps its stored value.
			v.put("category", category.toUpperCase());
			// Each resource row must reference an entity, because its primary key and name are
			// read with no null check.
			DynamicObject ref = (DynamicObject) o.get("res_ref");
			v.put("id", ref.getPkValue());
			v.put("name", o.getString("res_alias"));
			v.put("title", ref.getString("name"));
			resources.add(v);
		}
		return resources;
	}

	private static List<Map<String, Object>> getVariables(DynamicObject obj) {
		DynamicObjectCollection items = obj.getDynamicObjectCollection("variables");
		List<Map<String, Object>> variables = new ArrayList<Map<String, Object>>(items.size());
		for (DynamicObject o : items) {
			Map<String, Object> v = new LinkedHashMap<String, Object>();
			// The row's primary key is sent as a string, unlike flow_id in setBasics, which keeps
			// the raw key value.
			v.put("id", o.getPkValue().toString());
			v.put("name", o.getString("var_name"));
			v.put("title", o.getString("var_desc"));
			String category = D.s(o.get("var_category"));
			v.put("category", category.toUpperCase());
			// The category is passed as stored, before upper-casing, because getDataType compares
			// it against a lower-case constant.
			v.put("type", getDataType(o, category));
			v.put("is_array", D.x(o.get("is_array")));
			v.put("default_value", D.s(o.get("default_value")));
			v.put("is_input", D.x(o.get("is_input_param")));
			v.put("is_output", D.x(o.get("is_output_param")));
			variables.add(v);
		}
		return variables;
	}

	private static String getDataType(DynamicObject o, String category) {
		DynamicObject type = (DynamicObject) o.get("var_type");
		// A simple-value variable is typed by its type's number in upper case, for example number
		// "string" gives "STRING". Any other category is typed by the type record's primary key as
		// a string.
		if ("isc_type_simple_value".equals(category)) {
			return ((String) type.get("number")).toUpperCase();
		}
		return type.getPkValue().toString();
	}

	private static void setBasics(Map<String, Object> define, DynamicObject obj) {
		define.put("name", obj.get("number"));
		define.put("title", obj.getString("name"));

		define.put("proc_digest", D.s(obj.getString("proc_digest")));
		define.put("version", obj.get("version"));
		define.put("flow_id", obj.getPkValue());
		String initMode = D.s(obj.get("init_mode"));
		// Sub-flow mode holds only when init_mode exactly equals the SUB_FLOW constant's name;
		// INIT_MODE always carries the raw string either way.
		boolean isSubFlow = FlowStarter.Type.SUB_FLOW.name().equals(initMode);
		define.put("is_sub_flow", isSubFlow);
		define.put("INIT_MODE", initMode);
		define.put("loglevel", D.s(obj.get("loglevel")));
		define.put("auto_save_time", D.s(obj.get("auto_save_time")));
		define.put("log_record_count", D.i(obj.get("log_record_count")));
		define.put("job_mutex_id", obj.get("job_mutex_id"));
	}

	/**
	 * Returns false and touches nothing when findReleasedFlowId yields 0, which this code treats
	 * as "no released flow". Otherwise every trigger of the released flow is disabled.
	 */
	public static boolean disableDefine(long id) {
		long flowId = ServiceFlowParser.findReleasedFlowId(id);
		if (flowId == 0l) {
			return false;
		}
		Flow flow = ServiceFlowParser.getFlow(flowId);
		for (FlowTrigger t : ServiceFlowParser.getFlowTriggers(flow)) {
			t.disable();
		}
		return true;
	}

	public static boolean enableDefine(long id) {
		long flowId = ServiceFlowParser.findReleasedFlowId(id);
		if (flowId == 0l) {
			return false;
		}
		Flow flow = ServiceFlowParser.getFlow(flowId);
		for (FlowTrigger t : ServiceFlowParser.getFlowTriggers(flow)) {
			t.enable();
		}
		return true;
	}

	public static void releaseDefine(long id) {
		// Sequence: bump the version and mark released, build the definition, create the release
		// record, parse, save the source, then, inside the guarded block, save the release, swap
		// event registrations, enable triggers and set enable to 1.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_service_flow");

		// Must run before generateFlowDefine so the incremented version goes into both the
		// definition and the release record.
		updateForRelease(obj);

		Map<String, Object> define = generateFlowDefine(obj);

		// Also writes the new release id into define, so the parse on the next step sees that id.
		DynamicObject released = createReleaseFlow(obj, define);

		Flow flow = ServiceFlowParser.parse(define);

		// Saved outside the try, so an exception in building, creating or parsing leaves the
		// stored record untouched.
		Util.save(obj);

		try {
			Util.save(released);

			// Old event registrations are detached and disabled before the new triggers are
			// enabled. The disabled ones are deleted only after enabling succeeds.
			EventWaitingUtil.detachEvents(id);
			EventWaitingUtil.disableEvents(id);

			for (FlowTrigger t : ServiceFlowParser.getFlowTriggers(flow)) {
				t.enable();
			}

			EventWaitingUtil.deleteDisabledEvents(id);
			updateFlowStatus(obj);
		} catch (Throwable err) {
			restoreFlowState(obj);
			throw err;
		}
	}

	private static void updateFlowStatus(DynamicObject obj) {
		obj.set("enable", 1);
		Util.save(obj);
	}

	/**
	 * Only is_released is reset. The incremented version, already saved before the try, stays on
	 * the record.
	 */
	private static void restoreFlowState(DynamicObject obj) {
		obj.set("is_released", Boolean.FALSE);
		Util.save(obj);
	}

	private static void updateForRelease(DynamicObject obj) {
		// Adds one to the current version, for example 3 becomes 4.
		obj.set(FIELD_VERSION, D.i(obj.get(FIELD_VERSION)) + 1);
		obj.set(FIELD_IS_RELEASED, Boolean.TRUE);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getDefineJson(long id) {
		// Takes the id of a release record, not of the source flow, and returns that release's
		// stored definition.
		DynamicObject r = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_service_flow_r");
		String json = r.getString("define_json_tag");
		return (Map<String, Object>) Json.toObject(json);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getDiagramJson(long id) {
		Map<String, Object> define = getDefineJson(id);
		// Returns the "diagram" entry of that definition, which holds the parsed diagram JSON from
		// release time.
		return (Map<String, Object>) define.get("diagram");
	}

	public static DynamicObject createReleaseFlow(DynamicObject obj, Map<String, Object> define) {
		DynamicObject r = BusinessDataServiceHelper.newDynamicObject("isc_service_flow_r");

		// Generates a fresh id for each call, so every release is a new record. The same id goes
		// into the definition as a string.
		long id = IDService.get().genLongId();
		r.set("id", Long.valueOf(id));
		define.put("id", String.valueOf(id));

		r.set("define_json_tag", Json.toString(define));
		r.set("define_json", "...");
		long user = D.l(RequestContext.get().getUserId());
		r.set("creator", Long.valueOf(user));
		r.set("modifier", Long.valueOf(user));
		Timestamp time = new Timestamp(System.currentTimeMillis());
		r.set("createtime", time);
		r.set("modifytime", time);

		r.set("number", obj.get("number"));
		r.set("name", obj.get("name"));
		r.set("version", obj.get("version"));
		r.set("init_mode", obj.get("init_mode"));

		r.set("status", "C");
		r.set("enable", "1");
		r.set("flow", obj.getPkValue());
		return r;
	}
}
