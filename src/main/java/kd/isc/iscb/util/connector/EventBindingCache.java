/*
 * Keeps an in-memory index of event subscriptions per account, read from the binding table. init
 * builds a complete nested map (entity key to event key to subscriptions) locally and publishes it
 * with one put, so find sees either the old or the new index for that account, never a half-built
 * one. Published maps are never modified afterwards. Entity and event names are lower-cased with
 * the same rule on load and lookup, so matching ignores case. find returns an empty list for any
 * account whose index has not been loaded.
 */
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.Json;

/**
 * 各数据中心的事件订阅缓存：实体 -> 操作 -> 订阅了该事件的触发方案。由 init 从 T_ISCB_CON_EVT_BND 重新加载。
 */
public final class EventBindingCache {

	/** 一个触发方案对某实体事件的订阅 */
	public static final class EventArgs {
		private final String iscHub;
		private final String entity;
		private final String triggerType;
		private final long triggerId;
		private final List<String> events;
		private final Map<String, Object> requiredFields;

		public EventArgs(String iscHub, String entity, String triggerType, long triggerId, List<String> events,
				Map<String, Object> requiredFields) {
			this.iscHub = iscHub;
			this.entity = entity;
			this.triggerType = triggerType;
			this.triggerId = triggerId;
			// unmodifiableList is a read-only view of the caller's list, not a copy.
			this.events = Collections.unmodifiableList(events);
			// Stored as given; only the getter copies it.
			this.requiredFields = requiredFields;
		}

		public String getIscHub() {
			return iscHub;
		}

		public String getEntity() {
			return entity;
		}

		public String getTriggerType() {
			return triggerType;
		}

		public long getTriggerId() {
			return triggerId;
		}

		public List<String> getEvents() {
			return events;
		}

		/**
		 * 所需字段（返回副本，调用者可修改）；未设置时返回 null
		 */
		public Map<String, Object> getRequiredFields() {
			// The copy is shallow, so nested maps or lists inside the values are still shared with
			// the cache.
			return requiredFields == null ? null : new HashMap<String, Object>(requiredFields);
		}

		@Override
		public String toString() {
			// For trigger type DataCopyTrigger, id 12, hub h1, entity bd_material and events save
			// and audit this gives "DataCopyTrigger(12)@h1:bd_material[save, audit]".
			return triggerType + "(" + triggerId + ")@" + iscHub + ":" + entity + events;
		}
	}

	/**
	 * Account id to lower-cased entity to lower-cased event to subscriptions.
	 */
	private static final Map<String, Map<String, Map<String, List<EventArgs>>>> CACHE = new ConcurrentHashMap<String, Map<String, Map<String, List<EventArgs>>>>();

	private EventBindingCache() {
	}

	/**
	 * 从绑定表重新加载该数据中心的订阅
	 */
	@SuppressWarnings("unchecked")
	public static void init(String accountId, Connection cn) {
		// Ordering by trigger id makes each per-event list follow ascending trigger id, as long as
		// rows are kept in result order.
		String sql = "SELECT fisc_hub, fentity, ftrigger_type, ftrigger_id, fevents, frequired_fields FROM T_ISCB_CON_EVT_BND ORDER BY ftrigger_id";
		Map<String, Map<String, List<EventArgs>>> map = new HashMap<String, Map<String, List<EventArgs>>>();
		for (DataRow row : DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.<Integer> emptyList())) {
			String entity = str(row.get("fentity"));
			// Rows with a null, empty or blank entity are skipped, since str trims and maps empty
			// text to null.
			if (entity == null) {
				continue;
			}
			String required = str(row.get("frequired_fields"));
			// The required-field JSON is cast to a map, so the stored text is expected to be a
			// JSON object.
			Map<String, Object> requires = required == null ? null : (Map<String, Object>) Json.toObject(required);
			List<String> events = EventBindingUtil.splitEvents(str(row.get("fevents")));
			Object triggerId = row.get("ftrigger_id");
			EventArgs args = new EventArgs(str(row.get("fisc_hub")), entity, str(row.get("ftrigger_type")),
					triggerId instanceof Number ? ((Number) triggerId).longValue() : Long.parseLong(triggerId.toString()),
					events, requires);
			// Rows with no events still create an entity entry, but find returns an empty list for
			// it.
			Map<String, List<EventArgs>> ops = map.get(key(entity));
			if (ops == null) {
				ops = new HashMap<String, List<EventArgs>>();
				map.put(key(entity), ops);
			}
			// One EventArgs is shared by every event of its row: a row with events "save,audit"
			// appears in both the save and the audit lists.
			for (String event : events) {
				List<EventArgs> list = ops.get(key(event));
				if (list == null) {
					list = new ArrayList<EventArgs>();
					ops.put(key(event), list);
				}
				list.add(args);
			}
		}
		// Replaces the account's whole previous index, so bindings deleted from the table
		// disappear from lookups.
		CACHE.put(accountId, map);
	}

	/**
	 * 订阅了实体某操作的触发方案；未加载或无订阅时返回空列表
	 */
	public static List<EventArgs> find(String accountId, String entity, String operation) {
		Map<String, Map<String, List<EventArgs>>> map = CACHE.get(accountId);
		// A null entity or operation returns an empty list instead of failing in key().
		if (map == null || entity == null || operation == null) {
			return Collections.emptyList();
		}
		Map<String, List<EventArgs>> ops = map.get(key(entity));
		if (ops == null) {
			return Collections.emptyList();
		}
		List<EventArgs> list = ops.get(key(operation));
		// Callers get a read-only view and cannot add subscriptions to the cached list.
		return list == null ? Collections.<EventArgs> emptyList() : Collections.unmodifiableList(list);
	}

	private static String key(String s) {
		// Locale.ENGLISH keeps lower-casing independent of the server locale; under a Turkish
		// default, "AUDIT" would lower-case to a dotless-i form and miss "audit".
		return s.toLowerCase(Locale.ENGLISH);
	}

	private static String str(Object v) {
		if (v == null) {
			return null;
		}
		// Whitespace-only text becomes null just like null and empty text.
		String s = v.toString().trim();
		return s.isEmpty() ? null : s;
	}
}
