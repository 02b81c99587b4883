/*
 * Read-only definition of a flow variable: name, title, data type, initial value and attributes.
 */
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.dt.DataType;

/**
 * 流程变量定义。
 */
public interface Variable {

	String getName();

	String getTitle();

	DataType getType();

	Object getInitValue();

	Object getAttribute(String name);
}
