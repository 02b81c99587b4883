/*
 * Lists what the source side of a data copy exposes: its schema and kind of object (table, view,
 * entity, query or struct), connection, reader and retrieval scripts, filter parameters, primary
 * key and timestamp field, ordering, referenced and entry tables, and a maximum count.
 */
package kd.isc.iscb.platform.core.dc.meta;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;

public interface DataCopyProvider extends ObjectSizeIgnored {
	
	Pair<String, String> getTaskNumber();

	Counter getCounter();

	DynamicObject getSourceSchema();
	
	SourceDataDecorator getSourceDataDecorator();
	
	Object getPushedData();
	
	boolean sourceIsTable();
	
	Table getSourceTable();
	
	String getSourceTableName();
	
	boolean sourceIsView();
	
	boolean sourceIsEntity();
	
	boolean sourceIsQuery();
	
	boolean sourceIsStruct();
	
	Script getReaderScript();
	
	ConnectionWrapper getSourceConnection();
	
	Map<String, Object> getSourceRequires();
	
	Script getSrcDataRetrieveScript();
	
	Map<String, Object> getFilterParams();
	
	List<Map<String, Object>> prepareFilter();
	
	boolean supportsFileCopy();
	
	String getSourcePrimaryKey();
	
	String getSourceTsField();
	
	boolean hasConfigSourceTsField();
	
	String getExecutionId();
	
	List<Pair<String, String>> getOrderBy();
	
	Map<String, Pair<Schema, String>> getSourceRefTables();
	
	Map<String, Triple<Schema, String, String>> getSourceEntryTables();
	
	int getMaxCount();
	
	default DynamicObject getSchema() {
		// Throws with a localized unsupported-scenario message unless an implementation overrides
		// it, so callers need a provider that supplies a schema.
		throw new UnsupportedOperationException(ResManager.loadKDString("当前场景不支持。","DataCopyProvider_0","isc-iscb-platform-core",new Object[0]));
	}

}
