/*
 * Maps a subscriber ID to two things. One is its enabled message-started service flows, cached per
 * account in a local memory cache. The other is its enabled waiting events, queried fresh on each
 * call. findServiceFlows fills the account's map lazily, one subscriber at a time, and clearCache
 * drops the whole account's map so the next lookup reloads from isc_service_flow.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;

/**
 * 消息订阅主题到“消息触发”服务流程的路由（按账套缓存，流程启用/停用时清除），以及到等待该主题消息的消息等待节点
 */
public class ServiceFlowRouter {
	private static final LocalMemoryCache cache;

	static {
		CacheConfigInfo info = new CacheConfigInfo();
		// Settings of the shared local cache that holds one router map per account ID.
		info.setTimeout(360000);
		info.setMaxMemSize(2048);
		cache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("ISC_MQ_SF", "bd", info);
	}

	/** 订阅该主题的服务流程（流程定义ID） */
	public static List<Long> findServiceFlows(long subscriberId) {
		Map<Long, List<Long>> routerMap = getRouterMap();
		// An empty list is cached too, so a subscriber with no flows is not queried again until
		// the cache is cleared or expires.
		List<Long> flowIds = routerMap.get(subscriberId);
		if (flowIds == null) {
			flowIds = loadServiceFlows(subscriberId);
			routerMap.put(subscriberId, flowIds);
		}
		// Callers get a read-only view so they cannot alter the cached list.
		return Collections.unmodifiableList(flowIds);
	}

	/** 等待该主题消息的消息等待节点的等待事件（isc_sf_waiting_event ID） */
	public static List<Long> findWaitingEvents(long subscriberId) {
		// Not cached, so newly enabled waiting nodes are seen at once.
		QFilter filter = new QFilter("mq_subscriber", "=", subscriberId).and(new QFilter("enabled", "=", true));
		List<Long> list = new ArrayList<>();
		for (DynamicObject event : QueryServiceHelper.query("isc_sf_waiting_event", "id", new QFilter[] { filter })) {
			list.add(D.l(event.get("id")));
		}
		return list;
	}

	public static void clearCache() {
		String accountId = RequestContext.get().getAccountId();
		cache.remove(new String[] { accountId });
	}

	@SuppressWarnings("unchecked")
	private static Map<Long, List<Long>> getRouterMap() {
		String accountId = RequestContext.get().getAccountId();
		Map<Long, List<Long>> routerMap = (Map<Long, List<Long>>) cache.get(accountId);
		if (routerMap == null) {
			// Puts an empty map and then reads it back, so the returned map is the instance held
			// by the cache.
			cache.put(accountId, new ReadLockFreeMap<>());
			routerMap = (Map<Long, List<Long>>) cache.get(accountId);
		}
		return routerMap;
	}

	private static List<Long> loadServiceFlows(long subscriberId) {
		QFilter filter = new QFilter("mq_subscriber", "=", subscriberId);
		// Only enabled flows whose init mode is MESSAGE are routed.
		filter.and("enable", "=", "1");
		filter.and("init_mode", "=", "MESSAGE");
		List<Long> list = new ArrayList<>();
		for (DynamicObject flow : QueryServiceHelper.query("isc_service_flow", "id", new QFilter[] { filter })) {
			list.add(D.l(flow.get("id")));
		}
		return list;
	}
}
