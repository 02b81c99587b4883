/*
 * Lists what the mapping step between source and target exposes: the mapping script and its
 * context, both connections, source and target property types, entry tables, judge fields and
 * schemas. Its one default method builds a strict entry-table lookup on top of the lenient
 * findTargetEntryTable.
 */
package kd.isc.iscb.platform.core.dc.meta;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;

public interface DataCopyTransformer extends ObjectSizeIgnored {
	
	Script getMappingScript();

	Map<String, Object> getMappingScriptContext();
	
	ConnectionWrapper getTargetConnection();
	
	ConnectionWrapper getSourceConnection();
	
	Map<String, Object> getFilterParams();
	
	List<String> getJudgeFields();
	
	String findTargetEntryPK(String[] nameChain);
	
	Map<String, Pair<Table, String>> getTargetEntryTables();
	
	Map<String, DataType> getTargetProperties();
	
	Map<String, Triple<Schema, String, String>> getSourceEntryTables();

	Map<String, DataType> getSourceProperties();
	
	
	DataType getTargetPropertyDataType(String[] nameChain);
	
	Table getTargetTable();

	default Table getTargetEntryTable(String table_name) {
		Table table = findTargetEntryTable(table_name);
		// A null from findTargetEntryTable becomes an IscBizException naming the table, so this
		// method never returns null. Callers that can handle a missing table use
		// findTargetEntryTable directly.
		if (table != null)
			return table;
		throw new IscBizException(String.format(ResManager.loadKDString("目标分录表（%s）不存在！","DataCopyTransformer_2","isc-iscb-platform-core",new Object[0]), table_name));
	}
	
	Table findTargetEntryTable(String string);

	boolean targetIsTable();

	List<String> getEntryJudgeFields(String entry_number);
	
	String getSourcePrimaryKey();
	
	DynamicObject getExecution();

	DynamicObject getSchema();
	
	DynamicObject getTrigger();
	
	Table getSourceTable();
	
	Object getSsid();
	
	DynamicObject getSourceSchema();
	
	DynamicObject getTargetSchema();

}
