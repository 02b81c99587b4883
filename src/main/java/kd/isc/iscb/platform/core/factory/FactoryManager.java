/*
 * Keeps, for each account id, a map from connection-type number to an Item that names a factory
 * class and its scripts. The map for an account is built on its first lookup. It is read from
 * t_iscb_connection_type with names in the request language, then topped up with built-in default
 * types that are missing from the table, and cached in a ReadLockFreeMap. resetEnvironment
 * rebuilds the map for the current account. Each Item creates its factory by reflection on first
 * use and keeps either the instance or the Throwable raised; get rethrows that error, while find
 * returns null.
 */
package kd.isc.iscb.platform.core.factory;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory;
import kd.isc.iscb.platform.core.connector.db_proxy.DatabaseProxyConnectionFactory;
import kd.isc.iscb.platform.core.connector.dummy.DummyConnectionFactory;
import kd.isc.iscb.platform.core.connector.eas.EasProxyConnectionFactory;
import kd.isc.iscb.platform.core.connector.ierp.IERPConnectionFactory;
import kd.isc.iscb.platform.core.connector.ischub.IscHubConnectionFactory;
import kd.isc.iscb.platform.core.connector.jdbc.DmConnectionFactory;
import kd.isc.iscb.platform.core.connector.jdbc.MySqlConnectionFactory;
import kd.isc.iscb.platform.core.connector.jdbc.OracleConnectionFactory;
import kd.isc.iscb.platform.core.connector.jdbc.PgSqlConnectionFactory;
import kd.isc.iscb.platform.core.connector.jdbc.SqlServerConnectionFactory;
import kd.isc.iscb.platform.core.connector.jdbc.newpgsql.NewPgSqlConnectionFactory;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyConnectFactory;
import kd.isc.iscb.platform.core.connector.olap.OlapConnectionFactory;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.platform.core.connector.webapi.SessionCache;
import kd.isc.iscb.platform.core.connector.webapi.SupportWebhookEvent;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalKafkaFactory;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalMqsFactory;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalRabbitFactory;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalRocketFactory;
import kd.isc.iscb.platform.core.dc.mq.factory.InternalRabbitFactory;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.ReflectionUtil;

public final class FactoryManager {
	private static Log logger = LogFactory.getLog(FactoryManager.class);

	/**
	 * @param type 类型
	 * @return 该类型对应的工厂
	 */
	public static Object get(String type) {
		// Unknown types raise UnsupportedOperationException through getItem, unlike find, which
		// returns null.
		Item item = getItem(type);
		Object factory = item.getFactory();
		// A failed creation is stored as a Throwable and never retried, so every later call
		// rethrows the same error until the environment is reset.
		if(factory instanceof Throwable) {
			throw D.e((Throwable)factory);
		}
		return factory;
	}

	/**
	 * @param type 类型
	 * @return 该类型对应的工厂，或返回null,若获取工厂时报错
	 */
	public static Object find(String type) {
		String account = RequestContext.get().getAccountId();
		return find(type, account);
	}

	/**
	 * @param type 类型
	 * @param account 帐号
	 * @return 该类型对应的工厂，或返回null,若获取工厂时报错，或该帐号的指定类型不存在
	 */
	public static Object find(String type, String account) {
		Item item = findItem(type, account);
		if(item == null) {
			return null;
		}
		Object factory = item.getFactory();
		if(factory instanceof Throwable) {
			return null;
		}
		return factory;
	}

	public static String getForm(String type){
		Item item = getItem(type);
		String form = item.formId;
		// With no config form, the form is chosen by whether the factory is a
		// MessageQueueServerFactory. This creates the factory, and it throws if creation had
		// failed.
		if(form == null) {
			boolean isMQ=get(type)instanceof MessageQueueServerFactory;
			form=isMQ?"isc_mq_server":"isc_database_link";
		}
		return form;
	}

	public static String getName(String type) {
		Item item = findItem(type);
		// Unknown types get the localized "not registered" label. Default-only types have a null
		// name, so they return null here.
		return item != null ? item.name : ResManager.loadKDString("未注册", "FactoryManager_0", "isc-iscb-platform-core");
	}

	/**
	 * Passes throwsError=true, so a database failure propagates and the cached map for the account
	 * is left unchanged.
	 */
	public static void resetEnvironment() {
		String account = RequestContext.get().getAccountId();
		initFactories(account, true);
	}

	public static void resetEnvironmentForMQ(String tenant, String account) {
		// Switches the thread's request context to the given account and tenant before rebuilding;
		// database errors are only logged here.
		RequestContext ctx = ContextUtil.createRequestContext(account, tenant);
		RequestContextCreator.restoreForMQ(ctx);

		initFactories(account, false);
	}

	private static Item getItem (String type) {
		Item item = findItem(type);
		if(item != null) {
			return item;
		}
		throw new UnsupportedOperationException(String.format(ResManager.loadKDString("连接类型（%s）未注册！,请前往集成管理-连接管理-连接类型的查看页面点击刷新环境按钮刷新。", "FactoryManager_3", "isc-iscb-platform-core"), type));
	}

	private static Item findItem (String type) {
		String account = RequestContext.get().getAccountId();
		return findItem(type, account);
	}
	
	private static Item findItem (String type, String account) {
		Map<String, Item> items = factories.get(account);
		// The first lookup for an account builds and caches its map. An unknown type then yields
		// null.
		if(items == null) {
			initFactories(account, false);
			items = factories.get(account);
		}
		Item item = items.get(type);
		return item;
	}

	private static void initFactories(String account, boolean throwsError) {
		RequestContext current = RequestContext.get();
		RequestContext new_rc = null;
		Map<String, Item> items;
		try {
			// When the target account differs from the current request, the context is switched so
			// the query runs for that account. The finally block restores the original context
			// even if loading throws.
			if(!current.getAccountId().equals(account)) {
				new_rc = ContextUtil.createRequestContext(account, current.getTenantId());
				RequestContextCreator.restoreForMQ(new_rc);
			}

			items = retrieveFactoryItem(throwsError);
		} finally {
			if(new_rc != null) {
				RequestContextCreator.restoreForMQ(current);
			}
		}
		// Defaults are merged after loading. The new map replaces any previous one for the
		// account, and SessionCache is cleared after each rebuild.
		setDefaultFactories(items);

		factories.put(account, items);

		SessionCache.clearCache();
	}

	private static Map<String, Item> retrieveFactoryItem(boolean throwsError) {
		Map<String, Item> items;
		try {
			items = loadCfgFromDB();
		} catch(Throwable e) {
			// With throwsError=false a load failure is logged and an empty map is used. That
			// account then has only the built-in default types until a reset succeeds.
			if(throwsError) {
				throw e;
			}
			logger.warn("isc-factory-manager-init-failed", e);
			items = new HashMap<String, Item>();
		}
		return items;
	}

	/**
	 * Table rows take precedence: a default type is added only when its number is absent from the
	 * loaded map. Default items carry no scripts, name or form.
	 */
	private static void setDefaultFactories(Map<String, Item> items) {
		for (Map.Entry<String, String> i : getDefaultFactories().entrySet()) {
			String type = i.getKey();
			if (!items.containsKey(type)) {
				Item item = new Item();
				item.type = type;
				item.factoryClass = i.getValue();
				item.formId = null;
				items.put(item.type, item);
			}
		}
	}

	/**
	 * Items are keyed by the number column; if two rows share a number, the later row overwrites
	 * the earlier one.
	 */
	private static Map<String, Item> loadCfgFromDB() {
		List<DataRow> list = loadTypes();
		Map<String, Item> items = new HashMap<String, Item>(list.size());
		for (DataRow i : list) {
			Item item = newItem(i);
			items.put(item.type, item);
		}
		return items;
	}

	private static List<DataRow> loadTypes() {
		// The left join keeps types that have no translation for the request locale; they load
		// without a name. The language is bound as a VARCHAR parameter.
		String sql = "SELECT M.fid as id, M.fnumber as number, L.fname as name, "
				+ " M.ffactory_class as factory_class,"
				+ "M.fconfig_form as config_form, "
				+ "M.flogin_script as login_script,"
				+ "M.flogin_script_tag as login_script_tag, "
				+ " M.ftest_script as test_script,"
				+ "M.ftest_script_tag as test_script_tag, "
				+ " M.frefresh_script as refresh_script,"
				+ "M.frefresh_script_tag as refresh_script_tag, "
				+ " M.finvoke_script as invoke_script,"
				+ "M.finvoke_script_tag  as invoke_script_tag, "
				+ " M.fscript_extension as script_extension, "
				+ " M.freg_event_script as reg_script,"
				+ "M.freg_event_script_tag as reg_script_tag, "
				+ " M.funreg_event_script as unreg_script,"
				+ "M.funreg_event_script_tag as unreg_script_tag, "
				+ " M.fevent_handle_script as evt_handle_script,"
				+ "M.fevent_handle_script_tag as evt_handle_script_tag"
				+ " FROM t_iscb_connection_type M "
				+ "left join t_iscb_connection_type_l L on L.fid=M.fid and L.flocaleid=?";

		Connection cn = TX.getConnection("ISCB", false);
		try {
			return DbUtil.executeList(cn, sql, Collections.singletonList(D.s(RequestContext.get().getLang())), Collections.singletonList(Types.VARCHAR));
		} finally {
			// The connection is closed in finally whether or not the query succeeds.
			DbUtil.close(cn, false);
		}
	}

	/**
	 * A registry entry for one connection type. Items built from table rows get all fields;
	 * default items get only the type and factory class.
	 */
	public static class Item {		
		private String type;
		private String factoryClass;
		private String formId;
		private String name;
		private String loginScript,invokeScript,testScript,refreshScript,script_extension;
		/**
		 * Starts as null, then holds either the created factory or the Throwable raised while
		 * creating it. Volatile so the value set by one thread is seen by the others.
		 */
		private volatile Object factory;
		private String registerWebhookEventScript,unregisterWebhookEventScript,webhookMsgHandleScript;
		/**
		 * Two threads that both see null may each create an instance; whichever write lands last
		 * is kept.
		 */
		public Object getFactory() {
			Object factory = this.factory;
			if(factory == null) {
				createFactory();
				factory = this.factory;
			}
			return factory;
		}
		/**
		 * Scripts are bound only to an ExtensibleConnectionFactory. The webhook scripts are bound
		 * only when the factory also implements SupportWebhookEvent. Any Throwable from
		 * instantiation or binding is stored in place of the factory.
		 */
		private void createFactory() {
			try {
				Object factory = ReflectionUtil.newInstance(factoryClass);
				if (factory instanceof ExtensibleConnectionFactory) {
					ExtensibleConnectionFactory efactory = (ExtensibleConnectionFactory) factory;
					efactory.bindScript(loginScript, refreshScript, invokeScript, testScript,script_extension);

					if (factory instanceof SupportWebhookEvent) {
						SupportWebhookEvent supportWebhookEventFac = (SupportWebhookEvent) factory;
						supportWebhookEventFac.bindWebhookEventScript(registerWebhookEventScript, unregisterWebhookEventScript, webhookMsgHandleScript);
					}
				}
				this.factory = factory;
			} catch(Throwable e) {
				this.factory = e;
			}
		}

		public Item() {}

		/**
		 * Leaves the name and all scripts except the extension null.
		 */
		public Item(String type, String factoryClass, String formId, String script_extension) {
			this.type = type;
			this.factoryClass = factoryClass;
			this.formId = formId;
			this.script_extension = script_extension;
		}
	}

	/**
	 * Builds an Item from one row of loadTypes, using the row's number as the type key.
	 */
	private static Item newItem(DataRow cfg) {
		Item item = new Item();
		item.type = D.s(cfg.get("number"));
		item.factoryClass = D.s(cfg.get("factory_class"));
		item.formId = D.s(cfg.get("config_form"));
		item.name = D.s(cfg.get("name"));

		// Each script setter prefers the *_tag column and uses the plain script column only when
		// D.s returns null for the tag. For example, a row with login_script_tag null and
		// login_script set gets login_script.
		setLoginScript(cfg, item);

		setInvokeScript(cfg, item);
		setTestScript(cfg, item);
		setRefreshScript(cfg, item);
		setExtensions(cfg, item);
		setRegEventScript(cfg, item);
		setUnRegEventScript(cfg, item);
		setEventHandleScript(cfg, item);
		return item;
	}


	private static void setExtensions(DataRow i, Item item) {
		item.script_extension = D.s(i.get("script_extension"));
	}

	private static void setTestScript(DataRow i, Item item) {
		item.testScript = D.s(i.get("test_script_tag"));
		if (item.testScript == null) {
			item.testScript = D.s(i.get("test_script"));
		}
	}

	private static void setRefreshScript(DataRow i, Item item) {
		item.refreshScript = D.s(i.get("refresh_script_tag"));
		if (item.refreshScript == null) {
			item.refreshScript = D.s(i.get("refresh_script"));
		}
	}

	private static void setInvokeScript(DataRow i, Item item) {
		item.invokeScript = D.s(i.get("invoke_script_tag"));
		if (item.invokeScript == null) {
			item.invokeScript = D.s(i.get("invoke_script"));
		}
	}

	private static void setLoginScript(DataRow i, Item item) {
		item.loginScript = D.s(i.get("login_script_tag"));
		if (item.loginScript == null) {
			item.loginScript = D.s(i.get("login_script"));
		}
	}

	private static void setRegEventScript(DataRow i, Item item) {
		item.registerWebhookEventScript = D.s(i.get("reg_script_tag"));
		if (item.registerWebhookEventScript == null) {
			item.registerWebhookEventScript = D.s(i.get("reg_script"));
		}
	}

	private static void setUnRegEventScript(DataRow i, Item item) {
		item.unregisterWebhookEventScript = D.s(i.get("unreg_script_tag"));
		if (item.unregisterWebhookEventScript == null) {
			item.unregisterWebhookEventScript = D.s(i.get("unreg_script"));
		}
	}

	private static void setEventHandleScript(DataRow i, Item item) {
		item.webhookMsgHandleScript = D.s(i.get("evt_handle_script_tag"));
		if (item.webhookMsgHandleScript == null) {
			item.webhookMsgHandleScript = D.s(i.get("evt_handle_script"));
		}
	}

	/**
	 * The map is rebuilt on every call. The last two entries are class names given as strings, so
	 * they are resolved by reflection only when a factory is created; a missing class surfaces
	 * then as a stored Throwable.
	 */
	private static Map<String, String> getDefaultFactories() {
		Map<String, String>  map = new HashMap<String, String>(24);
		map.put("oracle", OracleConnectionFactory.class.getName());
		map.put("sqlserver", SqlServerConnectionFactory.class.getName());
		map.put("mysql", MySqlConnectionFactory.class.getName());
		map.put("PostgreSQL", PgSqlConnectionFactory.class.getName());
		map.put("PostgreSQL_New", NewPgSqlConnectionFactory.class.getName());
		map.put("Dm", DmConnectionFactory.class.getName());
		map.put("KD_OLAP", OlapConnectionFactory.class.getName());
		map.put("self", SelfConnectionFactory.class.getName());
		map.put("eas", EasProxyConnectionFactory.class.getName());
		map.put("db_proxy", DatabaseProxyConnectionFactory.class.getName());
		map.put("k3cloud", K3CloudProxyConnectFactory.class.getName());
		map.put("ierp", IERPConnectionFactory.class.getName());
		map.put("isc_hub", IscHubConnectionFactory.class.getName());
		map.put("DummyConnector", DummyConnectionFactory.class.getName());

		map.put("ExternalKafka", ExternalKafkaFactory.class.getName());
		map.put("ExternalRabbit", ExternalRabbitFactory.class.getName());
		map.put("InternalRabbit", InternalRabbitFactory.class.getName());
		map.put("ExternalRocket", ExternalRocketFactory.class.getName());
		map.put("ExternalMqs", ExternalMqsFactory.class.getName());

		map.put("ExternalActive", "kd.isc.activemq.ExternalActiveMqFactory");
		map.put("ExternalMsmq", "kd.isc.msmq.ExternalMsmqFactory");

		return map;
	}

	/**
	 * Account id mapped to that account's type-number map of Items.
	 */
	private static final ReadLockFreeMap<String, Map<String, Item>> factories = new ReadLockFreeMap<String, Map<String, Item>>();

	private static final int INIT_FACTORY_SIZE = 24;

}
