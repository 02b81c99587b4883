/*
 * Persists matched SearchItem rows into t_isc_content_search in batches. flushBatch turns each
 * item into its ordered column values, and saveResults runs one batched INSERT over them on a
 * connection it obtains for that batch.
 */
package kd.isc.iscb.platform.core.content;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;

public class MatchItemBatchWriter extends BatchWriter<SearchItem>{

	private static final String INSERT_SQL = "INSERT INTO t_isc_content_search (fid,fresource_type,fresource,fstatus,flocation,flocation_tag,fkeyword,fcreator) VALUES(?,?,?,?,?,?,?,?)";

	public MatchItemBatchWriter(int batchSize) {
		super(batchSize);
	}
	

	@Override
	protected void flushBatch(List<SearchItem> dataList) {
		List<List<Object>> params = new ArrayList<>(dataList.size());
		for (SearchItem searchItem : dataList) {
			params.add(searchItem.values());
		}
		if (params.size() > 0) {
			saveResults(params);
		}
	}


	private void saveResults(List<List<Object>> params) {
		// The JDBC types line up one-to-one with the INSERT columns and with the order of
		// SearchItem.values(): id, type name, resource id, status, location text, location JSON,
		// keyword and creator.
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
		Connection cn = TX.__getAloneConnection("ISCB", false, "t_isc_content_search");
		try {
			DbUtil.executeBatch(cn, INSERT_SQL, params, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
