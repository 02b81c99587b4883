/*
 * Immutable description of one property, serialized to JSON as an item of the properties list.
 */
package kd.isc.iscb.platform.core.meta;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 元数据属性信息，转成json后即为元数据信息（meta_info）中 properties 的一项
 */
public class PropInfo {

	private final int index;
	private final String name;
	private final String dataType;
	private final String label;

	public PropInfo(int index, String name, String dataType, String label) {
		this.index = index;
		this.name = name;
		this.dataType = dataType;
		this.label = label;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	/**
	 * Serialized as data_type, the key EntrySetter reads, rather than dataType.
	 */
	@JSONField(name = "data_type")
	public String getDataType() {
		return dataType;
	}

	public String getLabel() {
		return label;
	}
}
