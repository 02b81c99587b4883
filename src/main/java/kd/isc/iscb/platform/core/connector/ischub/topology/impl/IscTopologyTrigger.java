/*
 * Computes the neighbours of one data copy trigger. Upstream holds the source schema of its data
 * copy when the trigger is event-type, referencing flows, referencing APIs, triggers that chain
 * into it, and conversion rules that name it. Downstream holds the event schema registered for the
 * trigger, its data copy and the triggers it chains to. T_ISCB_NEXT_TASKS is read in both
 * directions: fid is the predecessor and fnext_task is the successor.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

public class IscTopologyTrigger extends AbstractIscTopology implements Const {

	public IscTopologyTrigger(long id) {
		super(id);
	}

	/**
	 * 触发器上游
	 * 
	 * 会有上游的节点： 1.事件元数据; 2.服务列表（服务引用了此触发器）; 3.API列表（集成API引用此触发器）; 4.触发器（计划任务转到任务）; 5.价值转换规则
	 */
	@Override
	public List<String> getUpStreamList() {

		List<String> upList = new ArrayList<>();

		queryUpMeta(upList);

		// Flows are matched in the shared resource table under category "isc_data_copy_trigger".
		TopologyUtil.addFlowIDList(upList, "isc_data_copy_trigger", id);

		queryUpApi(upList);

		queryUpTrigger(upList);

		queryUpConvertRule(upList);

		return upList;
	}

	private void queryUpConvertRule(List<String> upList) {

		// Conversion rules whose data_copy_trigger reference is this trigger; they are always
		// reported as enabled.
		QFilter qFilter = new QFilter("data_copy_trigger.id", "=", id);
		DynamicObjectCollection collection = QueryServiceHelper.query("isc_value_conver_rule", "id",
				new QFilter[] { qFilter });

		for (DynamicObject rule : collection) {
			upList.add(TopologyUtil.combination("isc_value_conver_rule", rule.getLong("id"), 1));
		}
	}

	private void queryUpTrigger(List<String> upList) {

		// Finds predecessors, the rows whose fnext_task is this trigger. Their enable flag comes
		// from the joined trigger row, and a predecessor with no trigger row gives a null fenable,
		// reported as "null".
		String sql = "select a.fid,b.fenable from T_ISCB_NEXT_TASKS a LEFT JOIN T_ISC_DATA_COPY_TRIGGER b on a.fid = b.fid where a.fnext_task = "
				+ this.id;
		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(), Collections.emptyList());
			try {

				DataRow data = reader.read();
				while (data != null) {

					upList.add(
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

	private void queryUpApi(List<String> upList) {

		// APIs whose trigger reference is this trigger; an empty enable flag is reported as 0.
		QFilter qFilter = new QFilter("trigger.id", "=", this.id);
		DynamicObjectCollection collection = QueryServiceHelper.query("isc_apic_by_dc_trigger", "id,enable",
				new QFilter[] { qFilter });

		for (DynamicObject api : collection) {

			upList.add(TopologyUtil.combination("isc_apic_by_dc_trigger", api.getLong("id"), TopologyUtil.formatEnable(api)));
		}
	}

	/**
	 * 增加源元数据id集合
	 * 
	 * @param upList
	 */
	private void queryUpMeta(List<String> upList) {
		// The trigger_type filter means only event triggers report their data copy's source schema
		// upstream, and it is always reported as enabled.
		String sql = "SELECT b.fsource_schema FROM T_ISC_DATA_COPY_TRIGGER a LEFT JOIN T_ISCB_DATA_COPY b on a.fdata_copy = b.fid"
				+ " WHERE a.fid= " + this.id + " and a.ftrigger_type = 'event'";
		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(), Collections.emptyList());
			try {

				DataRow data = reader.read();
				while (data != null) {

					upList.add(
							TopologyUtil.combination("isc_metadata_schema", D.l(data.get("fsource_schema")), 1));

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
	 * 触发器下游
	 * 
	 * 可能存在的下游节点： 1.事件元数据; 2.数据同步规则; 3.下一个触发器(计划任务转到任务)
	 */
	@Override
	public List<String> getDownStreamList() {

		// getEvcMeta returns a mutable list holding at most the trigger's event schema; the other
		// neighbours are appended to it.
		List<String> downList = TopologyUtil.getEvcMeta("isc_data_copy_trigger", id);

		addSchema(downList);

		addDownTrigger(downList);

		return downList;
	}

	/**
	 * 增加计划任务里的触发器
	 * 
	 * @param downList
	 */
	private void addDownTrigger(List<String> downList) {

		// Finds successors: rows where this trigger is fid, joined on fnext_task to read each
		// successor's own enable flag.
		String sql = "select a.fnext_task,b.fenable from T_ISCB_NEXT_TASKS a LEFT JOIN T_ISC_DATA_COPY_TRIGGER b on a.fnext_task = b.fid"
				+ " where a.fid = " + id;
		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(), Collections.emptyList());
			try {

				DataRow data = reader.read();
				while (data != null) {

					downList.add(
							TopologyUtil.combination("isc_data_copy_trigger", D.l(data.get("fnext_task")), data.get("fenable")));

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
	 * 增加数据同步规则
	 * 
	 * @param downList
	 */
	private void addSchema(List<String> downList) {

		QFilter qFilter = new QFilter("id", "=", this.id);
		DynamicObject trigger = QueryServiceHelper.queryOne("isc_data_copy_trigger", "data_copy",
				new QFilter[] { qFilter });

		// The trigger's data copy is always reported as enabled.
		downList.add(TopologyUtil.combination("isc_data_copy", trigger.getLong("data_copy"), 1));

	}
}
