/*
 * Computes the neighbours of one value conversion rule, named by the inherited id, for the
 * topology graph. The upstream list holds, in order, referencing service flows, data copies whose
 * mappings name the rule, and APIs built on it. The downstream list holds the rule's source and
 * target metadata schemas, then its data copy trigger. Every neighbour is encoded with
 * TopologyUtil.combination.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

public class IscTopologyConvertRule extends AbstractIscTopology implements Const {

	public IscTopologyConvertRule(long id) {
		super(id);
	}

	/**
	 * 价值转换上游
	 * 
	 * 可能上游的节点类型： 1.引用此规则的服务流程; 2.数据同步; 3.发布API
	 */
	@Override
	public List<String> getUpStreamList() {

		List<String> upList = new ArrayList<>();

		// Flows are matched in the shared resource table under category "isc_value_conver_rule".
		TopologyUtil.addFlowIDList(upList, "isc_value_conver_rule", id);

		addDataCopyIDList(upList);

		queryUpApi(upList);

		return upList;
	}

	private void queryUpApi(List<String> upList) {

		// The enable flag is passed raw, so true/false text becomes 1/0 while a null flag becomes
		// the text "null".
		QFilter qFilter = new QFilter("value_conver_rule.id", "=", id);
		DynamicObjectCollection collection = QueryServiceHelper.query("isc_apic_by_vc", "id,enable",
				new QFilter[] { qFilter });

		for (DynamicObject api : collection) {
			upList.add(TopologyUtil.combination("isc_apic_by_vc", api.getLong("id"), api.get("enable")));
		}
	}

	/**
	 * 增加数据同步id集合
	 * 
	 * @param upList
	 */
	public void addDataCopyIDList(List<String> upList) {

		// Several mapping rows of one data copy can name the same rule.
		String sql = "SELECT fid FROM t_iscb_data_copy_mapping WHERE fvalue_conver_rule = ?";
		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.singletonList(id),
					Collections.singletonList(Types.BIGINT));
			// The set reports each data copy once; its iteration order, and therefore the output
			// order, is unspecified.
			Set<Long> set = new HashSet<>();
			try {

				DataRow data = reader.read();
				while (data != null) {

					long fid = D.l(data.get("fid"));
					set.add(fid);

					data = reader.read();
				}

			} finally {
				DbUtil.close(reader);
			}

			for (Long l : set) {
				// Data copies are always reported as enabled.
				upList.add(TopologyUtil.combination("isc_data_copy", l, 1));
			}

		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 价值转换下游
	 * 
	 * 可能的类型: 1.数据描述; 2.触发器
	 */
	@Override
	public List<String> getDownStreamList() {

		List<String> downList = new ArrayList<>();

		// Schemas are added before the trigger, which fixes the order of the returned list.
		addMeta(downList);
		addTrigger(downList);

		return downList;
	}

	private void addTrigger(List<String> downList) {

		QFilter qFilter = new QFilter("id", "=", id);
		DynamicObject converRule = QueryServiceHelper.queryOne("isc_value_conver_rule", "data_copy_trigger",
				new QFilter[] { qFilter });

		// A zero trigger reference means none is assigned, so only positive ids are looked up.
		if (converRule.getLong("data_copy_trigger") > 0) {
			QFilter q = new QFilter("id", "=", converRule.getLong("data_copy_trigger"));
			DynamicObject trigger = QueryServiceHelper.queryOne("ISC_DATA_COPY_TRIGGER", "id,enable",
					new QFilter[] { q });
			// formatEnable turns an empty enable flag into 0.
			downList.add(TopologyUtil.combination("isc_data_copy_trigger", trigger.getLong("id"),
					TopologyUtil.formatEnable(trigger)));
		}
	}

	private void addMeta(List<String> downList) {

		QFilter qFilter = new QFilter("id", "=", id);
		DynamicObject converRule = QueryServiceHelper.queryOne("isc_value_conver_rule", "source_data_schema,target_data_schema",
				new QFilter[] { qFilter });

		// Each role is checked on its own, so a schema used as both source and target is listed
		// once per role.
		if (converRule.getLong("source_data_schema") > 0) {
			downList.add(TopologyUtil.combination("isc_metadata_schema", converRule.getLong("source_data_schema"), 1));
		}
		if (converRule.getLong("target_data_schema") > 0) {
			downList.add(TopologyUtil.combination("isc_metadata_schema", converRule.getLong("target_data_schema"), 1));
		}
	}
}
