/*
 * Describes one WebAPI parameter and turns a caller's input context into a typed value. The
 * constructor resolves the type name to a DataType, wrapping it in a list type for arrays, and
 * compiles any fixed value into a Script. eval reads ctx[name], replaces it with the fixed value
 * when one is set, enforces required, and then narrows. Struct parameters act as their own
 * DataType: their narrow hands the child parameters, filled through addChildParam, to
 * Util.evalParam. getTestValue builds a sample value of the same shape from example values or
 * per-type defaults.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/*
 * WebAPI参数定义；结构类型的参数自身作为DataType，负责校验并转换其子参数
 * */
public class Param implements DataType {

	private long id;
	private String name;
	private String desc;
	/**
	 * Fixed value as configured. A leading "$" or an enclosing "<% %>" makes it a script; any
	 * other text is a literal.
	 */
	private String paramValue;

	private String type;
	private IscFieldType iscFieldType;
	/**
	 * For a struct this is the Param itself, and for arrays it is a list type around the element
	 * type.
	 */
	private DataType dataType;
	private boolean isArray;
	private boolean isRequired;
	private boolean isComplex;
	private Script script;
	private String exampleValue;
	/**
	 * Keeps struct children in insertion order, so sample values list fields in the order they
	 * were added.
	 */
	private Map<String, Param> nameToChildParam;

	public Param(long id, String name, String desc,
				 String type, boolean isArray, boolean isRequired,
				 String exampleValue, String paramValue) {
		this.id = id;
		this.name = name;
		this.desc = desc;
		initType(type, isArray);
		initValue(paramValue);
		this.isRequired = isRequired;
		this.exampleValue = exampleValue;
	}

	/**
	 * For example, "$orgId" compiles as-is, "<%a+b%>" compiles "a+b", and "abc" stays literal with
	 * script left null.
	 */
	private void initValue(String paramValue) {
		this.paramValue = paramValue;
		if (paramValue != null) {
			if (isVariable(paramValue)) { // $+变量名
				script = Script.compileSimpleScript(paramValue);
			} else if (isSimpleScript(paramValue)) { //简单脚本
				String scriptStr = getSimpleScriptStr(paramValue);
				script = Script.compileSimpleScript(scriptStr);
			}
		}
	}

	private void initType(String type, boolean isArray) {
		this.type = type;
		this.iscFieldType = IscFieldType.getIscTypeByTypeName(type);
		this.isComplex = IscFieldType.STRUCT == iscFieldType;
		if (isComplex) {
			// The map is created only for structs here; addChildParam creates it lazily for other
			// types.
			this.dataType = this;
			this.nameToChildParam = new LinkedHashMap<>();
		} else {
			this.dataType = DataTypes.get(type);
		}

		this.isArray = isArray;
		if (isArray) {
			dataType = DataTypes.listType(dataType);
		}
	}

	/**
	 * Takes the text between the first "<%" and the last "%>"; callers check isSimpleScript first.
	 */
	private String getSimpleScriptStr(String paramValue) {
		int start = paramValue.indexOf("<%");
		int end = paramValue.lastIndexOf("%>");
		return paramValue.substring(start + "<%".length(), end);
	}

	private boolean isSimpleScript(String paramValue) {
		return paramValue.startsWith("<%") && paramValue.endsWith("%>");
	}

	private boolean isVariable(String paramValue) {
		return paramValue.startsWith("$");
	}

	/**
	 * Only the narrowing step is wrapped. Exceptions from check, such as a fixed-value conflict or
	 * a missing required value, reach the caller unwrapped.
	 */
	public Object eval(Map<String, Object> orignalCtx) {
		Object value = check(orignalCtx);
		try{
			return narrowValueWithCtx(orignalCtx, value);
		} catch (Exception e) {
			throw new IscBizException(String.format(ResManager.loadKDString("参数 %1$s(%2$s) 类型转换失败，请检查参数类型定义或传入参数是否有误。",
					"Util_37", "isc-iscb-platform-core", new Object[0]),this.getDesc(), this.getName()), e);
		}
	}

	/**
	 * The fixed value is applied before the required check, so a required parameter with a fixed
	 * value passes even when the caller omits it.
	 */
	private Object check(Map<String, Object> orignalCtx) {
		Object value = orignalCtx.get(name);
		value = checkFixValue(value, orignalCtx);
		checkNotNull(value);
		return value;
	}

	private Object narrowValueWithCtx(Map<String, Object> orignalCtx, Object value) {
		if(isComplex() && isArray()){
			return handleEntryType(orignalCtx, value);

		}else if(isComplex() && value instanceof Map){
			// Merging lets the struct's child parameters, including their scripts, read
			// outer-context keys that the struct's own map lacks.
			Map<String, Object> mergeCtx = mergeContext((Map) value, orignalCtx);
			return getDataType().narrow(mergeCtx);
		}else{
			// For a non-array struct whose value is not a Map, dataType is this Param, and its
			// narrow rejects any non-null value.
			return getDataType().narrow(value);
		}
	}

	/**
	 * 处理结构数组：
	 * 1、如果传入列表，则每个元素与原始上下文合并后再转换
	 * 2、如果传入单个map，则与原始上下文合并后包装为列表再转换
	 *
	* */
	private Object handleEntryType(Map<String, Object> orignalCtx, Object value) {
		// Every element is merged with the outer context before the list type narrows the whole
		// list.
		if(value instanceof List){
			List<Map<String, Object>> listVal = (List) value;
			List<Map<String, Object>> newListCtx = new ArrayList<>(listVal.size());
			for (Map<String, Object> o : listVal) {
				Map<String, Object> mergeCtx = mergeContext(o, orignalCtx);
				newListCtx.add(mergeCtx);
			}
			return getDataType().narrow(newListCtx);

		} else if(value instanceof Map){
			// A single map given for a struct array is accepted and wrapped into a one-element
			// list.
			List<Map<String, Object>> list = new ArrayList<>(1);
			Map<String, Object> mergeCtx = mergeContext((Map) value, orignalCtx);
			list.add(mergeCtx);
			return getDataType().narrow(list);
		}else{
			return getDataType().narrow(value);
		}
	}

	/**
	 * Keys in value win, and outer keys only fill gaps. For example, value {a:1} with ctx
	 * {a:2,b:3} gives {a:1,b:3}. Both inputs are left unchanged because a new HashMap is filled.
	 */
	private Map<String, Object> mergeContext(Map<String, Object> value, Map<String, Object> orignalCtx) {
		Map<String, Object> mergeCtx = new HashMap<>(value);
		if (orignalCtx != null) {
			for (Map.Entry<String, Object> entry : orignalCtx.entrySet()) {
				if(!mergeCtx.containsKey(entry.getKey())){
					mergeCtx.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return mergeCtx;
	}


	private void checkNotNull(Object value) {
		if (isRequired() && value == null) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("字段（%s）设置了必填，不允许为null", "Util_27", "isc-iscb-platform-core", new Object[0]), name));
		}
	}

	/**
	 * If the fixed value evaluates to something Util.isEmpty rejects, the caller's value is kept.
	 * Otherwise the caller must pass nothing, and the fixed value is used.
	 */
	private Object checkFixValue(Object value, Map<String, Object> ctx) {
		Object eval = innerEval(ctx);
		if (!Util.isEmpty(eval)) {
			if (value != null) {
				throw new IscBizException(String.format(ResManager.loadKDString("WebAPI的参数%s已经设置了固定赋值，不允许再传入动态参数", "Util_29", "isc-iscb-platform-core", new Object[0]), name));
			}
			value = eval;
		}
		return value;
	}

	/**
	 * Without a compiled script, the literal paramValue is returned as is, which may be null.
	 */
	public Object innerEval(Map<String, Object> ctx) {
		if(script != null){
			return script.eval(ctx);
		}

		return paramValue;
	}

	/**
	 * An array sample is a list holding a single element sample.
	 */
	public Object getTestValue() {
		if (isArray) {
			List<Object> ret = new ArrayList<>();
			ret.add(innerGetTestValue());
			return ret;
		}else{
			return innerGetTestValue();
		}

	}

	private Object innerGetTestValue() {
		if (isComplex) {
			// struct
			return handleStruct();
		} else {
			// basetype
			return handleBaseType();
		}
	}

	private Object handleBaseType() {
		if (Util.isEmpty(exampleValue)) {
			return getDefaultValue(type);
		} else {
			return exampleValue;
		}
	}

	/**
	 * Children that have a fixed value are left out, so the sample shows only fields a caller is
	 * expected to supply.
	 */
	private Object handleStruct() {
		Set<Map.Entry<String, Param>> entries = nameToChildParam.entrySet();
		Map<String, Object> example = new LinkedHashMap<>(entries.size());
		for (Map.Entry<String, Param> entry : entries) {
			Param param = entry.getValue();
			if(param.getParamValue() == null){
				example.put(entry.getKey(), param.getTestValue());
			}
		}
		return example;
	}

	/**
	 * "int" and "long" both give Integer 0, while "double" gives Double 0. Any other type name
	 * gives null.
	 */
	private Object getDefaultValue(String type) {
		switch (type) {
			case "string":
				return "";
			case "int":
			case "long":
				return 0;
			case "decimal":
				return BigDecimal.ZERO;
			case "datetime":
				return "1970-01-01 00:00:00";
			case "boolean":
				return Boolean.FALSE;
			case "double":
				return 0D;
			default:
				return null;
		}
	}

//================================== GET/SET ==============================================
	public void addChildParam(Param param) {
		if (nameToChildParam == null) {
			nameToChildParam = new LinkedHashMap<>();
		}
		nameToChildParam.put(param.getName(), param);
	}

	public String getParamValue() {
		return paramValue;
	}

	public String getType() {
		return type;
	}

	public Script getScript() {
		return script;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public IscFieldType getIscFieldType() {
		return iscFieldType;
	}

	public boolean isArray() {
		return isArray;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public boolean isComplex() {
		return isComplex;
	}


	public Map<String, Param> getNameToChildParam() {
		return nameToChildParam;
	}

	public String getExampleValue() {
		return exampleValue;
	}

	@Override
	public Object narrow(Object outerValue) {
		if (outerValue == null) {
			if (isRequired) {
				throw new IllegalArgumentException(String.format(ResManager.loadKDString("字段（%s）设置了必填，不允许为null", "Param_3", "isc-iscb-platform-core", new Object[0]), name));
			} else {
				return null;
			}
		}
		if (!(outerValue instanceof Map)) {
			throw new IscBizException(String.format(ResManager.loadKDString("字段（%1$s）传入的参数类型应该为map，但当前传入的字段类型为：%2$s", "Param_4", "isc-iscb-platform-core", new Object[0]), name, outerValue.getClass()));
		}
		Map<String, Object> map = (Map<String, Object>) outerValue;
		return Util.evalParam(nameToChildParam, map, false);
	}

	public DataType getDataType() {
		return this.dataType;
	}

	@Override
	public Object forSave(Object innerValue) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the value unchanged.
	 */
	public Object forJson(Object object) {
		return object;
	}

}
