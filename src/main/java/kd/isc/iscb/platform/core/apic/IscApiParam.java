/*
 * A DataType describing a structured API parameter as an ordered list of named fields, each with a
 * data type, title, array flag, required flag and default value. At construction, a dotted name
 * places a field inside an earlier STRUCT field, which builds nested IscApiParam schemas. narrow
 * converts an incoming map key by key, passing each declared key through its field's DataType and
 * keeping insertion order. forSave is unsupported.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

public class IscApiParam implements DataType {

	/**
	 * A STRUCT field owns a nested, initially empty schema that receives its dotted child fields.
	 */
	public static class Field implements Comparable<Field> {

		private String name;
		private String dataType;
		private String title;
		private boolean is_array;
		private boolean required;
		private Object defaultValue;
		private IscApiParam schema;
		/**
		 * Built on first narrow and cached; it is volatile so other threads see the stored
		 * reference. Without locking, a race may build it more than once, and the last write is
		 * kept.
		 */
		private volatile DataType dt;

		public Field(String name, String dataType, String title, boolean is_array,
							   boolean required, Object defaultValue) {
			this.name = name;
			this.dataType = dataType;
			this.title = title;
			this.is_array = is_array;
			this.required = required;
			
			if ("STRUCT".equals(dataType)) {
				schema = new IscApiParam();
			}

			// Textual defaults of array or STRUCT fields are parsed as JSON, so "[1,2]" becomes a
			// list; scalar defaults are kept as given.
			if(defaultValue instanceof String && (is_array || schema != null))
				defaultValue = Script.parseJson((String)defaultValue);
			
			this.defaultValue = defaultValue;
		}

		public Object narrow(Object value) {
			DataType dt = this.dt;
			if (dt == null) {
				dt = createDataType();
			}
			return dt.narrow(value);
		}

		private DataType createDataType() {
			String type = this.dataType;
			DataType dt;
			if ("STRUCT".equals(type)) {
				dt = schema;
			} else {
				dt = DataTypes.get(type);
			}
			// Arrays wrap the element type, so a STRUCT array narrows to a list of the nested
			// schema.
			if(is_array) {
				dt = DataTypes.listType(dt);
			}
			this.dt = dt;
			return dt;
		}

		public String getTitle() {
			return this.title;
		}
		
		public boolean isArray() {
			return is_array;
		}
		
		public boolean isRequired() {
			return required;
		}
		
		public Object getDefaultValue() {
			return defaultValue;
		}
		
		public String getName() {
			return name;
		}
		
		public IscApiParam getSchema() {
			return schema;
		}
		
		public String getDataType() {
			return dataType;
		}
		
		@Override
		public String toString() {
			return this.name;
		}

		@Override
		public int compareTo(Field o) {
			// Orders by name alone.
			return this.name.compareTo(o.name);
		}

	}
	
	/**
	 * Declaration order; mapping holds each top-level name's index into this list.
	 */
	private List<Field> fields = new ArrayList<Field>();
	private Map<String, Integer> mapping = new HashMap<String, Integer>();

	/**
	 * Each field is re-added through add as a new Field, so a STRUCT parent must come before its
	 * dotted children. For example [a STRUCT, a.b] works, but [a.b, a] throws.
	 */
	public IscApiParam(List<Field> fields) {
		for(Field f : fields){
			String name = f.name;
			String dataType = f.dataType;
			String title = f.title;
			Object defaultValue = f.defaultValue;
			
			boolean is_array = f.is_array;
			boolean required = f.required;
			
			this.add(name, dataType, title, is_array, required, defaultValue );
		}
	}
	
	public int fieldCount() {
		return fields.size();
	}
	
	public List<Field> getFields(){
		return Collections.unmodifiableList(fields);
	}
	
	public Field getField(int index) {
		return fields.get(index);
	}
	
	public int findField(String name) {
		Integer index = mapping.get(name);
		return index == null ? -1 : index.intValue();
	}
	
	// 带点的名称（如 a.b）表示结构字段 a 的下级字段 b
	private void add(String name, String dataType, String title, boolean is_array,
					 boolean required, Object defaultValue) {
		int dotIndex = name.indexOf('.');
		if (dotIndex < 0) {
			// A duplicate top-level name is ignored silently; the first declaration wins.
			if (mapping.putIfAbsent(name, fields.size()) == null) {
				Field field = new Field(name, dataType, title, is_array, required, defaultValue);
				fields.add(field);
			}
		} else {
			// The name is split at the first dot, so "a.b.c" adds "b.c" to a's schema, which
			// splits again.
			String key = name.substring(0, dotIndex);
			Integer index = mapping.get(key);
			if (index == null) {
				throw new IllegalArgumentException(String.format(
						ResManager.loadKDString("未声明字段（%s）的类型，从上下文推断该字段应该结构或分录类型。", "IscApiParam_6",
								"isc-iscb-platform-core", new Object[0]),
						key));
			}
			Field parent = fields.get(index);
			if (parent.schema == null) {
				throw new IllegalArgumentException(String.format(
						ResManager.loadKDString("字段（%1$s）是（%2$s）数据类型，不能包含下级字段。", "IscApiParam_7",
								"isc-iscb-platform-core", new Object[0]),
						parent.name, parent.dataType));
			}
			parent.schema.add(name.substring(dotIndex + 1), dataType, title, is_array, required, defaultValue);
		}
	}
	
	@Override
	public String toString() {
		return fields.toString();
	}

	/**
	 * Used only for nested STRUCT schemas, which start empty.
	 */
	private IscApiParam()
	{
		
	}
	
	@Override
	public Map<String, Object> narrow(Object outerValue) {
		// Null passes through unchanged.
		if (outerValue == null) {
			return null;
		}
		// Input other than a Map fails here with ClassCastException.
		Map<String, Object> map = (Map<String, Object>) outerValue;
		LinkedHashMap<String, Object> obj = new LinkedHashMap<String, Object>(map.size());
		for (Map.Entry<String, Object> e : map.entrySet() ) {
			String name = e.getKey();
			Object value = e.getValue();
			int index = findField(name);
			// Undeclared keys are copied unconverted. Declared fields missing from the input are
			// not added, and required flags and defaults are not applied here.
			if (index >= 0) {
				try {
					value = getField(index).narrow(value);
				} catch (Exception ex) {
					// The failure is rethrown with the field name and the cause's message, or its
					// toString when the message is null.
					throw new IscBizException(
							String.format(
									ResManager.loadKDString("字段（%1$s）参数类型错误：%2$s", "IscApiParam_8",
											"isc-iscb-platform-core", new Object[0]),
									name, ex.getMessage() == null ? ex.toString() : ex.getMessage()),
							ex);
				}
			}
			obj.put(name, value);
		}
		return obj;
	}

	/**
	 * Values are returned unchanged for JSON output.
	 */
	public Object forJson(Object object) {
		return object;
	}

	@Override
	public Object forSave(Object innerValue) {
		throw new UnsupportedOperationException();
	}

}
