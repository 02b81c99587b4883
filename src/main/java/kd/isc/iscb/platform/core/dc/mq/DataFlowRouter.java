/*
 * Maps a message-queue topic id to the ids of the enabled data-flow triggers listening on it, and
 * starts those flows with the pushed data. Lookups go through a per-account map held in a local
 * memory cache. That map is filled lazily from the trigger table on the first request for each
 * topic. clearCache drops the current account's map, so the next lookup reloads from the database.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.DataFlowEventStarter;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.DataFlowHandler;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class DataFlowRouter {
	private static final LocalMemoryCache cache;

	static {
		CacheConfigInfo info = new CacheConfigInfo();
		// Entries are keyed by account id, and each one holds a map from topic id to trigger ids.
		info.setTimeout(360000);
		info.setMaxMemSize(2048);
		CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
		cache = commonCacheFactory.$getOrCreateLocalMemoryCache("ISC_MQ_DF", "bd", info);
	}

	/**
	 * Starts every trigger found for the topic with the same data list and concatenates the
	 * returned stream ids in trigger order. If data flow is not ready, or the topic has no
	 * triggers, the result is an empty list.
	 */
	public static List<Long> startDataFlow(long mqTopicId, List<Map<String, Object>> data) {
		DataFlowEventStarter starter = DataFlowHandler.getDataFlowEventStarter();
		List<Long> streamIds = new ArrayList<>();
		for (Long dataFlowTriggerId : findDataFlow(mqTopicId)) {
			long[] array = starter.start(dataFlowTriggerId, data);
			for (long id : array) {
				streamIds.add(id);
			}
		}
		return streamIds;
	}

	/**
	 * When data flow is not ready, nothing is looked up or cached. A cache miss loads from the
	 * database and stores the result even if it is empty, so topics without triggers are not
	 * queried again until clearCache runs or the cache entry is gone.
	 */
	public static List<Long> findDataFlow(long mqTopicId) {
		if (!DataFlowHandler.isDataFlowReady()) {
			return Collections.emptyList();
		}
		Map<Long, List<Long>> routerMap = getRouterMap();
		List<Long> dataFlowTriggerIds = routerMap.get(mqTopicId);
		if (dataFlowTriggerIds == null) {
			dataFlowTriggerIds = loadRouterMap(mqTopicId);
			routerMap.put(mqTopicId, dataFlowTriggerIds);
		}
		return Collections.unmodifiableList(dataFlowTriggerIds);
	}

	public static void clearCache() {
		String accountId = RequestContext.get().getAccountId();
		cache.remove(new String[]{accountId});
	}

	private static Map<Long, List<Long>> getRouterMap() {
		String accountId = RequestContext.get().getAccountId();
		Map<Long, List<Long>> routerMap = (Map<Long, List<Long>>) cache.get(accountId);
		if (routerMap == null) {
			// Re-reads after put so the caller works on the instance held by the cache.
			cache.put(accountId, new ReadLockFreeMap<>());
			routerMap = (Map<Long, List<Long>>) cache.get(accountId);
		}
		return routerMap;
	}

	private static List<Long> loadRouterMap(long mqId) {
		String sql = "SELECT fid FROM t_iscx_datax_trigger  WHERE fevent_type = 'EventModel.MQ' and fenable = '1' and fmq_topic_id = ?";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			List<DataRow> rows = DbUtil.executeList(cn, sql, D.asList(mqId), D.asList(Types.BIGINT));
			List<Long> list = new ArrayList<>(rows.size());
			for (DataRow row : rows) {
				list.add(D.l(row.get("fid")));
			}
			return list;
		} finally {
			// The connection is closed in finally even when the query throws.
			DbUtil.close(cn);
		}
	}
}
