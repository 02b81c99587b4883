/*
 * Computes the neighbours of one metadata schema. Upstream depends on the schema type. An
 * "EVT_RSC" schema resolves its full name back to the single object that raises the event. Other
 * schemas gather APIs, conversion rules, data copies and referencing flows. Downstream gathers
 * event-call APIs, event triggers, released event-started flows whose start node names this
 * schema, and message publications. Lookups mix query-service calls with SQL on the ISCB
 * connection, and nested finally blocks close each reader and connection.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

public class IscTopologyMeta extends AbstractIscTopology implements Const {

	public IscTopologyMeta(long id) {
		super(id);
	}

	/**
	 * 元数据上游
	 * 
	 * 可能上游的节点类型： 1.发布API； 2.价值转换规则; 3.数据同步; 4.服务流程; 事件源类型时为产生事件的对象
	 */
	@Override
	public List<String> getUpStreamList() {

		QFilter filter = new QFilter("id", "=", id);
		DynamicObject meta = QueryServiceHelper.queryOne("isc_metadata_schema", "type,full_name,group",
				new QFilter[] { filter });

		// Event-resource schemas return here and skip all the other upstream lookups.
		if ("EVT_RSC".equals(meta.getString("type"))) {
			return getEvtUpList(meta);
		}

		List<String> upList = new ArrayList<>();

		queryMetaApis(upList);
		queryConverRule(upList);
		queryDataCopy(upList);
		TopologyUtil.addFlowIDList(upList, "isc_metadata_schema", id);

		return upList;
	}

	/**
	 * 增加价值转换规则id集合
	 * 
	 * @param upList
	 */
	private void queryConverRule(List<String> upList) {

		// Because the two conditions are joined with OR, a rule that uses this schema as both
		// source and target matches, and is listed, only once.
		String sql = "SELECT fid FROM t_isc_value_conver_rule WHERE fsource_data_schema = ? or ftarget_data_schema = ?";
		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Arrays.asList(id, id),
					Arrays.asList(Types.BIGINT, Types.BIGINT));
			try {

				DataRow data = reader.read();
				while (data != null) {

					long fid = D.l(data.get("fid"));
					// Conversion rules are always reported as enabled.
					upList.add(TopologyUtil.combination("isc_value_conver_rule", fid, 1));

					data = reader.read();
				}

			} finally {
				DbUtil.close(reader);
			}

		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 增加数据同步id集合
	 * 
	 * @param upList
	 */
	private void queryDataCopy(List<String> upList) {

		// Same OR matching as for conversion rules; data copies are always reported as enabled.
		String sql = "SELECT fid FROM t_iscb_data_copy WHERE fsource_schema = ? or ftarget_schema = ?";

		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Arrays.asList(id, id),
					Arrays.asList(Types.BIGINT, Types.BIGINT));
			try {

				DataRow data = reader.read();
				while (data != null) {

					long fid = D.l(data.get("fid"));

					upList.add(TopologyUtil.combination("isc_data_copy", fid, 1));

					data = reader.read();
				}

			} finally {
				DbUtil.close(reader);
			}

		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 处理事件源的上游
	 * 
	 * @param meta
	 * @return
	 */
	private List<String> getEvtUpList(DynamicObject meta) {

		// The full name is expected as "entity/number"; "isc_service_flow/SF001" splits into
		// ["isc_service_flow", "SF001"]. getUpList reads keys[1], so the name must contain a
		// slash.
		String full_name = meta.getString("full_name");
		String[] keys = full_name.split("/");

		return getUpList(keys);
	}

	/**
	 * 增加此元数据作为源的api
	 * 
	 * @param upList
	 */
	private void queryMetaApis(List<String> upList) {

		// APIs whose metadata reference is this schema; an empty enable flag is reported as 0.
		QFilter qFilter = new QFilter("metadata.id", "=", id);
		DynamicObjectCollection metaApis = QueryServiceHelper.query("isc_apic_by_meta_schema", "id,enable",
				new QFilter[] { qFilter });

		for (DynamicObject metaApi : metaApis) {

			upList.add(TopologyUtil.combination("isc_apic_by_meta_schema", metaApi.getLong("id"),
					TopologyUtil.formatEnable(metaApi)));
		}
	}

	/**
	 * 事件源upList
	 * 
	 * @param keys
	 * @return
	 */
	private List<String> getUpList(String[] keys) {

		// keys[1] is the object number; the same filter is reused by the type-specific queries
		// below.
		QFilter qFilter = new QFilter("number", "=", keys[1]);
		// This first query only checks that the numbered record exists in the entity named by
		// keys[0]. A missing record, or a type not handled below, gives an empty list.
		DynamicObject obj = QueryServiceHelper.queryOne(keys[0], "id", new QFilter[] { qFilter });

		if (obj != null) {
			if ("isc_data_copy_trigger".equals(keys[0])) {
				// Re-queries the same record with the enable column, which the existence check did
				// not fetch.
				obj = QueryServiceHelper.queryOne("isc_data_copy_trigger", "id,enable",
						new QFilter[] { qFilter });
				return Collections.singletonList(TopologyUtil.combination("isc_data_copy_trigger", obj.getLong("id"),
						TopologyUtil.formatEnable(obj)));
			}
			if ("isc_service_flow".equals(keys[0])) {
				obj = QueryServiceHelper.queryOne("isc_service_flow", "id,enable",
						new QFilter[] { qFilter });
				return Collections.singletonList(TopologyUtil.combination("isc_service_flow", obj.getLong("id"),
						TopologyUtil.formatEnable(obj)));
			}
			if ("isc_data_source".equals(keys[0])) {
				DynamicObject source = QueryServiceHelper.queryOne("isc_data_source", "dblink",
						new QFilter[] { qFilter });

				QFilter filter = new QFilter("id", "=", source.getLong("dblink"));
				DynamicObject dataBaseLink = QueryServiceHelper.queryOne("isc_database_link", "id,state",
						new QFilter[] { filter });

				// The state is derived as in getLinkState: 0 when the link is missing or its state
				// is "F", otherwise 1.
				return Collections.singletonList(TopologyUtil.combination("isc_data_source", obj.getLong("id"),
						dataBaseLink == null || "F".equals(dataBaseLink.getString("state")) ? 0 : 1));
			}
		}

		return Collections.emptyList();
	}

	/**
	 * 元数据下游
	 * 
	 * 可能的类型: 1.事件调用API; 2.事件触发器; 3.事件启动的服务流程; 4.消息推送
	 */
	@Override
	public List<String> getDownStreamList() {

		List<String> downList = new ArrayList<>();

		// Categories are appended in this fixed order: event APIs, triggers, flows, then message
		// publications.
		queryApiTrigger(downList);
		queryTrigger(downList);
		queryFlow(downList);
		queryMesBillPub(downList);
		return downList;
	}

	/**
	 * 增加消息推送
	 * 
	 * @param downList
	 */
	private void queryMesBillPub(List<String> downList) {

		// Publications whose metadata reference is this schema; an empty enable flag is reported
		// as 0.
		QFilter qFilter = new QFilter("meta_data.id", "=", id);
		DynamicObjectCollection collection = QueryServiceHelper.query("isc_mq_bill_data_pub", "id,enable",
				new QFilter[] { qFilter });

		for (DynamicObject pub : collection) {
			downList.add(TopologyUtil.combination("isc_mq_bill_data_pub", pub.getLong("id"),
					TopologyUtil.formatEnable(pub)));
		}
	}

	/**
	 * 查询服务流程,如服务有应用到此元数据,且处于已发布状态就添加.
	 * 
	 * @param downList
	 */
	private void queryFlow(List<String> downList) {

		// Only event-initiated flows with is_released '1' are candidates.
		QFilter qFilter = new QFilter("init_mode", "=", "EVENT");
		qFilter.and("is_released", "=", '1');

		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("isc_service_flow", "id,enable",
				new QFilter[] { qFilter });

		// Each candidate flow's released diagram is loaded and parsed, so the cost grows with the
		// number of such flows.
		for (DynamicObject dynamicObject : dynamicObjects) {

			flowAddDownList(downList, dynamicObject);
		}
	}

	/**
	 * 如果服务流程应用到此元数据,且处于已发布状态就添加.
	 * 
	 * @param downList
	 * @param dynamicObject
	 */
	private void flowAddDownList(List<String> downList, DynamicObject dynamicObject) {

		long flowId = dynamicObject.getLong("id");
		long releasedId = ServiceFlowParser.findReleasedFlowId(flowId);
		// A zero released id is treated as having no released version, and the flow is skipped.
		if (releasedId == 0L) {
			return;
		}

		Map<String, Object> diagram = ServiceFlowReleaser.getDiagramJson(releasedId);
		// nodes maps each node key to that node's detail map.
		Map<String, Object> nodes = (Map<String, Object>) diagram.get("nodes");

		for (Map.Entry<String, Object> node : nodes.entrySet()) {

			Map<String, Object> detail = (Map<String, Object>) node.getValue();
			// Only start nodes of type EventStarter, compared case-insensitively, carry the
			// data_schema compared below.
			if ("EventStarter".equalsIgnoreCase(D.s(detail.get("type")))) {

				long metaId = D.l(detail.get("data_schema"));
				if (metaId == id) {

					// One entry is added per matching start node, so a flow with two such starters
					// on this schema is listed twice.
					downList.add(
							TopologyUtil.combination("isc_service_flow", flowId, TopologyUtil.formatEnable(dynamicObject)));
				}

			}
		}
	}

	/**
	 * 查询有没有源schema是此元数据的触发器
	 * 
	 * @param downList
	 */
	private void queryTrigger(List<String> downList) {

		// The join keeps only event triggers whose data copy reads from this schema. fenable is
		// passed raw, so true/false text becomes 1/0.
		String sql = "SELECT a.fid,a.fenable FROM T_ISC_DATA_COPY_TRIGGER a LEFT JOIN T_ISCB_DATA_COPY b on a.fdata_copy = b.fid WHERE a.ftrigger_type = 'event'"
				+ "and b.fsource_schema = " + id;
		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(), Collections.emptyList());
			try {

				DataRow data = reader.read();
				while (data != null) {

					downList.add(
							TopologyUtil.combination("isc_data_copy_trigger", D.l(data.get("fid")), data.get("fenable")));

					data = reader.read();
				}

			} finally {
				DbUtil.close(reader);
			}

		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 增加触发元数据到发布的API
	 * 
	 * @param downList
	 */
	private void queryApiTrigger(List<String> downList) {

		// The enable flag is passed raw to combination, so only true/false text is turned into
		// 1/0.
		QFilter qFilter = new QFilter("metaschema", "=", id);
		DynamicObjectCollection apiTriggers = QueryServiceHelper.query("isc_call_api_by_evt", "id,enable",
				new QFilter[] { qFilter });

		for (DynamicObject apiTrigger : apiTriggers) {
			downList.add(
					TopologyUtil.combination("isc_call_api_by_evt", apiTrigger.getLong("id"), apiTrigger.get("enable")));
		}
	}
}
