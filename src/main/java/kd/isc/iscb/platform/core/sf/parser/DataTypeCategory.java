/*
 * Resolves a flow variable's data type from its category. Simple values look their type code up in
 * DataTypes, while metadata-schema variables always map to MapValueType.INS, ignoring the type
 * string.
 */
package kd.isc.iscb.platform.core.sf.parser;

import kd.isc.iscb.platform.core.dc.e.d.MapValueType;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;

/**
 * 流程变量的类别：简单值（类型为简单值编码），或集成对象（类型为集成对象ID，值是结构）
 */
public enum DataTypeCategory {
	ISC_TYPE_SIMPLE_VALUE {
		@Override
		public DataType getDataType(String type) {
			return DataTypes.get(type);
		}
	},
	ISC_METADATA_SCHEMA {
		@Override
		public DataType getDataType(String type) {
			return MapValueType.INS;
		}
	};

	public abstract DataType getDataType(String type);
}
