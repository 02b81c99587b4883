/*
 * Builder for one variable definition, registered by name on a node builder and turned into a
 * VariableImpl by build. Implementing Evaluator lets it be placed where script compilation expects
 * a value source.
 */
package kd.isc.iscb.util.flow.core;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.script.core.Evaluator;

/**
 * 变量定义构建器。可放入脚本编译上下文：运行时变量值由活动实例按名称提供。
 */
public class VariableBuilder implements Builder, Evaluator {

	private final FlowBuilder flow;
	private final String id;
	private final String name;
	private final String title;
	private final DataType dataType;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private Object initValue;

	VariableBuilder(FlowBuilder flow, String id, String name, String title, DataType dataType) {
		// The name is mandatory because node builders key their variable maps by it; id, title and
		// data type may be null.
		if (name == null) {
			throw new IllegalArgumentException("变量（" + title + "）没有名称！");
		}
		this.flow = flow;
		this.id = id;
		this.name = name;
		this.title = title;
		this.dataType = dataType;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	@Override
	public FlowBuilder getFlowBuilder() {
		return flow;
	}

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setInitValue(Object initValue) {
		this.initValue = initValue;
	}

	public Object getInitValue() {
		return initValue;
	}

	public DataType getDataType() {
		return dataType;
	}

	public boolean isArray() {
		// True for any CollectionDataType; VariableImpl applies the same test in newValue to keep
		// an array default as a list.
		return dataType instanceof CollectionDataType;
	}

	/**
	 * 脚本运行时变量值由活动实例（运行上下文）提供；运行上下文中没有该变量时（如在流程实例之外求值）取空值。
	 */
	@Override
	public Object eval(ScriptContext ctx) {
		return null;
	}

	VariableImpl build() {
		// Attributes are copied so edits after build do not change the built definition; initValue
		// is passed on as the same object.
		return new VariableImpl(id, name, title, dataType, initValue, new HashMap<String, Object>(attributes));
	}

	@Override
	public String toString() {
		return name;
	}
}
