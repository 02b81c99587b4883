/*
 * Streams full records of one entity one at a time. The constructor counts the matches and opens a
 * dataset that holds only the ids, filtered and ordered as given. Each read takes the next id and
 * loads the record with the required fields through DynamicObjectReader, adding the attachment
 * list when requested. close releases the id dataset.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class SelfObjectReader implements ObjectReader<Map<String, Object>> {

	private String entity;
	private DataSet rows;
	private int count;
	private Map<String, Object> requires;

	SelfObjectReader(String entity, Map<String, Object> requires, QFilter[] qFilters, String orderBys) {
		this.entity = entity;
		// Writes "id" into the caller's map, so the map passed in must be mutable.
		requires.put("id", 1);
		this.requires = requires;
		ORM orm = ORM.create();
		count = orm.count("isc_retrievedata", entity, qFilters);
		rows = orm.queryDataSet("isc_retrievedata", entity, "id", qFilters, orderBys);
	}

	@Override
	public int getTotalCount() {
		return count;
	}

	@Override
	public Map<String, Object> read() {
		if (rows.hasNext()) {
			Object id = formatPkValue(rows.next().get("id"));
			return innerRead(id);
		}
		// A null result signals that the ids are exhausted.
		return null;
	}

	public Map<String, Object> innerRead(Object id) {
		// When this system property is "true", each record is loaded in its own new transaction.
		if ("true".equals(System.getProperty("ISC_READ_NEW_TX"))) {
			try (TXHandle tx = TX.requiresNew()) {
				return executeQuery(id);
			}
		}else {
			return executeQuery(id);
		}
	}

	private Map<String, Object> executeQuery(Object id) {
		Map<String, Object> src = DynamicObjectReader.read(entity, id, requires);
		if (requires.containsKey("$supports_file_copy")) {
			List<Map<String, Object>> attachmentList = AttachmentUtil.getAttachmentList(entity, id);
			src.put("$file_list", attachmentList);
		}
		return src;
	}

	@Override
	public void close() {
		rows.close();

	}
	
	/**
	 * Numeric keys become long and all other keys become strings. A null key aborts the read.
	 */
	private static Object formatPkValue(Object id) {
		if (id == null) {
			throw new IscBizException(ResManager.loadKDString("根据条件查询到主键为null！","SelfObjectReader_0", "isc-iscb-platform-core"));
		}
		if (id instanceof Number) {
			return D.l(id);
		} else {
			return D.s(id);
		}
	}
}
