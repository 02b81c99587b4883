/*
 * Holds the shared key names used by the metadata document exporter, together with the TYPES enum
 * of exportable integration object kinds. Classes implementing the interface can use the keys
 * without qualifying them.
 */
package kd.isc.iscb.platform.core.connector.meta.doc;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public interface Const {

	String INFO = "info";
	String INDEX = "index";

	String NUMBER = "number";
	String NAME = "name";
	String TYPE = "type";
	String VALUE = "value";
	String REMARK = "remark";
	String TITLE = "title";

	String PK = "pk";
	String DATATYPE = "datatype";
	String MODALTYPE = "modaltype";
	String FULL_NAME = "full_name";
	String TABLE_NAME = "table_name";
	
	/**
	 * Unlike most keys here, ENTRIES and ENUM are upper case. The entry builder registry uses the
	 * lower-case literal "enum", not ENUM.
	 */
	String ENTRIES = "ENTRIES";
	
	String ENUM = "ENUM";
	String DATA_TYPE = "data_type";
	String CONSTS_ENTRYENTITY = "consts_entryentity";
	
	String DESC = "desc";
	String OTHER = "other";
	
	String TABLE = "table";

    String PROP_ENTRYENTITY = "prop_entryentity";
    String PROPERTY = "property";
    String OPERATION = "operation";
    String PARAMS = "params";
    String RESULTS = "results";
    String EVENT = "event";
    String FUNCTION = "function";

	/**
	 * 
	 * 数据集成元数据清单文档类型
	 *
	 */
	enum TYPES {
		/**
		 * TypeHandlers keys its handlers by each constant's name, such as "ENTITY", so renaming a
		 * constant changes which stored type strings resolve to a handler.
		 */
		ENTITY(new MultiLangEnumBridge("实体","Const_0","isc-iscb-platform-core")),
		ENUM(new MultiLangEnumBridge("枚举","Const_1","isc-iscb-platform-core")),
		TABLE(new MultiLangEnumBridge("数据表","Const_2","isc-iscb-platform-core")),
		VIEW(new MultiLangEnumBridge("视图","Const_3","isc-iscb-platform-core")),
		QUERY(new MultiLangEnumBridge("查询服务","Const_4","isc-iscb-platform-core")),
		STRUCT(new MultiLangEnumBridge("结构","Const_5","isc-iscb-platform-core")),
		ELEMENT(new MultiLangEnumBridge("元素","Const_6","isc-iscb-platform-core")),
		EVT_RSC(new MultiLangEnumBridge("事件源","Const_7","isc-iscb-platform-core")),
		SERVICE(new MultiLangEnumBridge("加载服务","Const_8","isc-iscb-platform-core"));
		/**
		 * Holds the localized display label; the constant's name is what TypeHandlers uses as a
		 * key.
		 */
		private final MultiLangEnumBridge name;
		/**
		 * Loads the label on each call, so the language can differ from call to call.
		 */
		public String getName() {
			return name.loadKDString();
		}

		TYPES(MultiLangEnumBridge name) {
			this.name = name;
		}

	}

}
