/*
 * Builds the event and property description of a data source for the integration hub retriever.
 * getEvents offers two update events, valid and invalid. getProperties lists the data source's own
 * fields, its connection and server fields, and two error fields. appendMetaInfo supplies the type
 * and state enum definitions, looked up by the same key strings whose Hash.mur32 values conn_type
 * and conn_state carry. Those key strings must stay identical in both methods.
 */
package kd.isc.iscb.platform.core.connector.ischub.retriever.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ischub.ResourceType;
import kd.isc.iscb.platform.core.connector.ischub.retriever.IscMetaRetriever;
import kd.isc.iscb.platform.core.connector.self.EnumInfo;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.misc.Hash;

public class DataSourceMeta extends IscMetaRetriever {
	/**
	 * Enum keys of the database link's type and state; the methods below spell out the same
	 * strings literally.
	 */
	private static final String CONNECTION_TYPE = "isc_database_link.database_type";
	private static final String STATE = "isc_database_link.state";

	public DataSourceMeta(ResourceType rt) {
		super(rt);
	}

	protected List<Map<String, Object>> getEvents(DynamicObject root) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(2);
		// Fixed indexes 1 and 2 are used here rather than a counter, and neither event gets a
		// description.
		addEvent(list, 1, "valid", "update",
				ResManager.loadKDString("活跃", "DataSourceMeta_0", "isc-iscb-platform-core", new Object[0]), null);
		addEvent(list, 2, "invalid", "update",
				ResManager.loadKDString("异常", "DataSourceMeta_1", "isc-iscb-platform-core", new Object[0]), null);
		return list;
	}

	protected List<Map<String, Object>> appendMetaInfo(DynamicObject root) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(1);
		// Entries are added type first, then state, each fetched by the same key that conn_type
		// and conn_state hash.
		list.add(EnumInfo.get("isc_database_link.database_type"));
		list.add(EnumInfo.get("isc_database_link.state"));
		return list;
	}

	protected List<Map<String, Object>> getProperties(DynamicObject dlRoot) {
		List<Map<String, Object>> props = new ArrayList<Map<String, Object>>(16);
		// The pre-incremented counter numbers properties from 1, so id is 1, conn_type 4,
		// conn_state 5, server_ip 9 and $error_tag 13.
		int i = 0;
		addProperty(props, ++i, "id", ResManager.loadKDString("数据源ID", "DataSourceMeta_2", "isc-iscb-platform-core", new Object[0]), "long",
				null);
		addProperty(props, ++i, "number", ResManager.loadKDString("数据源编码", "DataSourceMeta_3", "isc-iscb-platform-core", new Object[0]),
				"string", null);
		addProperty(props, ++i, "name", ResManager.loadKDString("数据源名称", "DataSourceMeta_4", "isc-iscb-platform-core", new Object[0]),
				"ml_string", null);

		// The schema reference is Hash.mur32 of the enum key rather than the key string itself,
		// and the type is the ENUM name from MetaType.
		addProperty(props, ++i, "conn_type", ResManager.loadKDString("连接类型", "DataSourceMeta_5", "isc-iscb-platform-core", new Object[0]),
				MetaType.ENUM.name(), Hash.mur32(new Object[] { "isc_database_link.database_type" }));
		addProperty(props, ++i, "conn_state", ResManager.loadKDString("连接状态", "DataSourceMeta_6", "isc-iscb-platform-core", new Object[0]),
				MetaType.ENUM.name(), Hash.mur32(new Object[] { "isc_database_link.state" }));
		addProperty(props, ++i, "conn_id", ResManager.loadKDString("连接ID", "DataSourceMeta_7", "isc-iscb-platform-core", new Object[0]), "long",
				null);
		addProperty(props, ++i, "conn_number", ResManager.loadKDString("连接编码", "DataSourceMeta_8", "isc-iscb-platform-core", new Object[0]),
				"string", null);
		addProperty(props, ++i, "conn_name", ResManager.loadKDString("连接名称", "DataSourceMeta_9", "isc-iscb-platform-core", new Object[0]),
				"ml_string", null);

		addProperty(props, ++i, "server_ip",
				ResManager.loadKDString("服务器IP或域名", "DataSourceMeta_10", "isc-iscb-platform-core", new Object[0]), "string", null);
		// The port is described as a string, not a number.
		addProperty(props, ++i, "server_port",
				ResManager.loadKDString("服务器端口", "DataSourceMeta_11", "isc-iscb-platform-core", new Object[0]), "string", null);
		addProperty(props, ++i, "http_protocal",
				ResManager.loadKDString("HTTP协议", "DataSourceMeta_12", "isc-iscb-platform-core", new Object[0]), "string", null);
		// The error summary and error stack close the list as plain strings.
		addProperty(props, ++i, "$error", ResManager.loadKDString("错误内容摘要", "DataSourceMeta_13", "isc-iscb-platform-core", new Object[0]),
				"string", null);
		addProperty(props, ++i, "$error_tag", ResManager.loadKDString("错误堆栈", "DataSourceMeta_14", "isc-iscb-platform-core", new Object[0]),
				"string", null);

		return props;
	}
}
