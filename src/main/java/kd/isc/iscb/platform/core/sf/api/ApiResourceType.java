/*
 * Maps each kind of callable API entity to how it is invoked by record id and how its parameters
 * are listed. Each enum constant is named after its entity type, and getApiResource resolves a
 * type string back to a constant by that exact name. The three apic kinds read the
 * "inputs"/"outputs" entry collections and skip dotted field names, which name nested fields. The
 * custom function kind reads its own entry collections with no such filtering. The name methods
 * return maps used as name sets, each value being 1, while getInput and getOutput return rows
 * keyed by name, title and type.
 */
package kd.isc.iscb.platform.core.sf.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.MicroServiceApiDispatcher;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.cache.data.MicroServiceApi;
import kd.isc.iscb.platform.core.fn.ScriptFunction;
import kd.isc.iscb.platform.core.fn.ScriptFunctionManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Constant names double as entity type numbers: each one's getInputNames and getOutputNames load a
 * record of the entity named like the constant.
 */
public enum ApiResourceType {
    isc_apic_for_external_api() {

        @Override
        public Object invoke(long id, Map<String, Object> inputs, String caller) {
            ExternalApiMeta api = ExternalApiMeta.get(id);
            return IscApicUtil.invoke(api, inputs, caller);
        }

        // Builds a set-like map of top-level input field names, each mapped to 1. Dotted nested
        // fields are skipped, and duplicate names collapse into one key.
        public Map<String, Object> getInputNames(long id) {
            DynamicObject api = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_apic_for_external_api");
            DynamicObjectCollection params = api.getDynamicObjectCollection(INPUTS);
            Map<String, Object> input = new HashMap<>(params.size());
            for (DynamicObject param : params) {
                if (fieldContainsDot(param.getString(INPUT_FIELD))) {
                    continue;
                }
                input.put(param.getString(INPUT_FIELD), 1);
            }
            return input;
        }

        @Override
        public Map<String, Object> getOutputNames(long id) {
            DynamicObject api = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_apic_for_external_api");
            DynamicObjectCollection params = api.getDynamicObjectCollection(OUTPUTS);
            Map<String, Object> output = new HashMap<>(params.size());
            for (DynamicObject param : params) {
                if (fieldContainsDot(param.getString(OUTPUT_FIELD))) {
                    continue;
                }
                output.put(param.getString(OUTPUT_FIELD), 1);
            }
            return output;
        }

    },

    isc_apic_script {

        @Override
        public Object invoke(long id, Map<String, Object> inputs, String caller) {
            // Same flow as the external kind, but with script API metadata.
            ScriptApiMeta api = ScriptApiMeta.get(id);
            return IscApicUtil.invoke(api, inputs, caller);
        }

        public Map<String, Object> getInputNames(long id) {
            DynamicObject api = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_apic_script");
            DynamicObjectCollection params = api.getDynamicObjectCollection(INPUTS);
            Map<String, Object> input = new HashMap<>(params.size());
            for (DynamicObject param : params) {
                if (fieldContainsDot(param.getString(INPUT_FIELD))) {
                    continue;
                }
                input.put(param.getString(INPUT_FIELD), 1);
            }
            return input;
        }

        @Override
        public Map<String, Object> getOutputNames(long id) {
            DynamicObject api = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_apic_script");
            DynamicObjectCollection params = api.getDynamicObjectCollection(OUTPUTS);
            Map<String, Object> output = new HashMap<>(params.size());
            for (DynamicObject param : params) {
                if (fieldContainsDot(param.getString(OUTPUT_FIELD))) {
                    continue;
                }
                output.put(param.getString(OUTPUT_FIELD), 1);
            }
            return output;
        }

    },

    isc_apic_mservice {

        @Override
        public Object invoke(long id, Map<String, Object> inputs, String caller) {
            // Resolves the micro-service API schema by id and delegates execution to the
            // micro-service dispatcher with the caller.
            MicroServiceApi api = MicroServiceApi.getSchema(id);
            return MicroServiceApiDispatcher.execute(api, inputs, caller);
        }

        public Map<String, Object> getInputNames(long id) {
            DynamicObject api = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_apic_mservice");
            DynamicObjectCollection params = api.getDynamicObjectCollection(INPUTS);
            Map<String, Object> input = new HashMap<>(params.size());
            for (DynamicObject param : params) {
                if (fieldContainsDot(param.getString(INPUT_FIELD))) {
                    continue;
                }
                input.put(param.getString(INPUT_FIELD), 1);
            }
            return input;
        }

        @Override
        public Map<String, Object> getOutputNames(long id) {
            DynamicObject api = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_apic_mservice");
            DynamicObjectCollection params = api.getDynamicObjectCollection(OUTPUTS);
            Map<String, Object> output = new HashMap<>(params.size());
            for (DynamicObject param : params) {
                if (fieldContainsDot(param.getString(OUTPUT_FIELD))) {
                    continue;
                }
                output.put(param.getString(OUTPUT_FIELD), 1);
            }
            return output;
        }

    },

    isc_custom_function {

        @Override
        public Object invoke(long id, Map<String, Object> inputs, String caller) {
            // Runs the script function with the inputs only; the caller argument is not used for
            // this kind.
            ScriptFunction fun = ScriptFunctionManager.getFunction(id);
            return fun.execute(inputs);
        }

        // Overrides the shared version because functions store parameters in function_entries
        // under different field names. No dot filtering is applied here.
        @Override
        public List<Map<String, String>> getInput(DynamicObject api) {
            DynamicObjectCollection params = api.getDynamicObjectCollection("function_entries");
            List<Map<String, String>> input = new ArrayList<>(params.size());
            for (DynamicObject param : params) {
                Map<String, String> line = new HashMap<>(3);
                line.put(PARAM_INPUT_NAME, param.getString("function_name"));
                line.put(PARAM_INPUT_TITLE, param.getString("function_remark"));
                line.put(PARAM_INPUT_TYPE, param.getString("function_type"));
                input.add(line);
            }
            return input;
        }

        @Override
        public List<Map<String, String>> getOutput(DynamicObject api) {
            DynamicObjectCollection params = api.getDynamicObjectCollection("result_entries");
            List<Map<String, String>> output = new ArrayList<>(params.size());
            for (DynamicObject param : params) {
                Map<String, String> line = new HashMap<>(3);
                line.put(PARAM_OUTPUT_NAME, param.getString("result_name"));
                line.put(PARAM_OUTPUT_TITLE, param.getString("result_remark"));
                line.put(PARAM_OUTPUT_TYPE, param.getString("result_type"));
                output.add(line);
            }
            return output;
        }

        // Lists every function parameter name with no dotted-name filter, unlike the apic kinds.
        public Map<String, Object> getInputNames(long id) {
            DynamicObject api = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_custom_function");
            DynamicObjectCollection params = api.getDynamicObjectCollection("function_entries");
            Map<String, Object> input = new HashMap<>(params.size());
            for (DynamicObject param : params) {
                input.put(param.getString("function_name"), 1);
            }
            return input;
        }

        @Override
        public Map<String, Object> getOutputNames(long id) {
            // Lists every result name from result_entries, mapping each to 1.
            DynamicObject api = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_custom_function");
            DynamicObjectCollection params = api.getDynamicObjectCollection("result_entries");
            Map<String, Object> output = new HashMap<>(params.size());
            for (DynamicObject param : params) {
                output.put(param.getString("result_name"), 1);
            }
            return output;
        }

    };

    public static final String OUTPUTS = "outputs";
    public static final String OUTPUT_FIELD = "output_field";
    public static final String INPUT_FIELD = "input_field";
    public static final String INPUT_DESCRIPTION = "input_description";
    public static final String INPUT_DATA_TYPE = "input_data_type";
    private static final String PARAM_INPUT_NAME = "param_input_name";
    private static final String PARAM_INPUT_TITLE = "param_input_title";
    private static final String PARAM_INPUT_TYPE = "param_input_type";
    private static final String PARAM_OUTPUT_NAME = "param_output_name";
    private static final String PARAM_OUTPUT_TITLE = "param_output_title";
    private static final String PARAM_OUTPUT_TYPE = "param_output_type";
    public static final String INPUTS = "inputs";
    public static final String OUTPUT_DESCRIPTION = "output_description";
    public static final String OUTPUT_DATA_TYPE = "output_data_type";

    /**
     * Each constant supplies its own way to execute a record of its kind by id.
     */
    public abstract Object invoke(long id, Map<String, Object> inputs, String caller);

    public abstract Map<String, Object> getInputNames(long id);

    public abstract Map<String, Object> getOutputNames(long id);

    /**
     * Shared by the three apic kinds: turns each top-level "inputs" entry into a row of name,
     * description and data type. The order of the entries is kept.
     */
    public List<Map<String, String>> getInput(DynamicObject api) {
        DynamicObjectCollection params = api.getDynamicObjectCollection(INPUTS);
        List<Map<String, String>> input = new ArrayList<>(params.size());
        for (DynamicObject param : params) {
            if (fieldContainsDot(param.getString(INPUT_FIELD))) {
                // 带'.'的字段为下级字段，跳过
                continue;
            }
            // Sized for the three keys every row holds.
            Map<String, String> line = new HashMap<>(3);
            line.put(PARAM_INPUT_NAME, param.getString(INPUT_FIELD));
            line.put(PARAM_INPUT_TITLE, param.getString(INPUT_DESCRIPTION));
            line.put(PARAM_INPUT_TYPE, param.getString(INPUT_DATA_TYPE));
            input.add(line);
        }
        return input;
    }

    /**
     * Output counterpart of getInput, reading the output field, description and data type.
     */
    public List<Map<String, String>> getOutput(DynamicObject api) {
        DynamicObjectCollection params = api.getDynamicObjectCollection(OUTPUTS);
        List<Map<String, String>> output = new ArrayList<>(params.size());
        for (DynamicObject param : params) {
            if (fieldContainsDot(param.getString(OUTPUT_FIELD))) {
                // 带'.'的字段为下级字段，跳过
                continue;
            }
            Map<String, String> line = new HashMap<>(3);
            line.put(PARAM_OUTPUT_NAME, param.getString(OUTPUT_FIELD));
            line.put(PARAM_OUTPUT_TITLE, param.getString(OUTPUT_DESCRIPTION));
            line.put(PARAM_OUTPUT_TYPE, param.getString(OUTPUT_DATA_TYPE));
            output.add(line);
        }
        return output;

    }

    /**
     * 判断字段名称中是否包含分隔符'.'，包含则表示此字段为对象或数组的下级，并非顶级，因此遍历参数列表时需要跳过。
     */
    private static boolean fieldContainsDot(String string) {
        // Every parameter row needs a non-null field name; a null name throws NullPointerException
        // here.
        return string.contains(".");
    }

    /**
     * Matches by the constant's name, case-sensitively, since no constant overrides toString. For
     * example "isc_apic_script" returns isc_apic_script, while "ISC_APIC_SCRIPT" finds no match.
     */
    public static ApiResourceType getApiResource(String entityType) {
        for (ApiResourceType value : ApiResourceType.values()) {
            if (String.valueOf(value).equals(entityType)) {
                return value;
            }
        }
        // Reached for any unmatched type, including null, which is formatted into the message as
        // "null".
        throw new IscBizException(String.format(ResManager.loadKDString("不支持的函数类型：%s", "ApiResourceType_1", "isc-iscb-platform-core", new Object[0]), entityType));
    }

}
