/*
 * Wraps a connection-link record for CacheableObjectManager and returns it by id or number. On
 * construction, a non-empty new password or new app secret is copied over the old field in the
 * loaded record, so readers of the cached record see the newer value. The static block registers
 * the factory as the class loads, which happens before any of its static lookups runs. Each
 * instance also holds a thread-safe property map that lives as long as the cached wrapper.
 */
package kd.isc.iscb.platform.core.cache.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class ConnectionConfig implements ObjectSizeIgnored {

	private static final String FIELD_APPSECRET_NEW = "appsecret_new";
	private static final String FIELD_APPSECRET = "appsecret";
	private static final String FIELD_NEWKEY = "newpwd";
	private static final String FIELD_OLDKEY = "password";
	private DynamicObject cfg;
	private Map<String, Object> cache = new ConcurrentHashMap<String, Object>(12);

	private ConnectionConfig(DynamicObject cfg) {
		syncNewPassword(cfg);
		syncNewAppsecret(cfg);
		this.cfg = cfg;
	}

	private void syncNewAppsecret(DynamicObject cfg) {
	    String appsecretNew = cfg.getString(FIELD_APPSECRET_NEW);
        if(!isEmptyPassword(appsecretNew)) {
            cfg.set(FIELD_APPSECRET, appsecretNew);
        }
    }

    private void syncNewPassword(DynamicObject cfg) {
        String newpwd = cfg.getString(FIELD_NEWKEY);
        if(!isEmptyPassword(newpwd)) {
            cfg.set(FIELD_OLDKEY, newpwd);
        }
	}

	public void setProperty(String property, Object value) {
		cache.put(property, value);
	}

	public Object getProperty(String property) {
		return cache.get(property);
	}

	public static ConnectionConfig getConnectionConfig(long dbLink) {
		return CacheableObjectManager.get(ConnectionConfig.class, dbLink);
	}

	/**
	 * null、空串以及仅由一到三个空格组成的密码均视为无效密码；
	 */
	public static boolean isEmptyPassword(String s) {
		if (s == null) {
			return true;
		}
		if ("".equals(s)) {
			return true;
		}
		if (" ".equals(s)) {
			return true;
		}
		if ("  ".equals(s)) {
			return true;
		}
		if ("   ".equals(s)) {
			return true;
		}
		return false;
	}

	public static DynamicObject getConfig(long dbLink) {
		ConnectionConfig info;
		try {
			info = CacheableObjectManager.get(ConnectionConfig.class, dbLink);
		} catch (Exception e) {
			// Any failure during the lookup is rethrown as IscBizException carrying the cause's
			// message.
			throw new IscBizException(String.format(ResManager.loadKDString("操作失败，请检查您的数据源是否配置正确。错误原因：%s", "ConnectionConfig_1", "isc-iscb-platform-core", new Object[0]), e.getMessage()), e);
		}
		// The account check runs on every call, cache hits included.
		ConnectorUtil.checkAccountId(info.cfg);
		return info.cfg;
	}

	public static DynamicObject getByNumber(String number) {
		ConnectionConfig info = CacheableObjectManager.getByNumber(ConnectionConfig.class, number);
		// Null when no record has this number.
		return info == null ? null : info.cfg;
	}

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<ConnectionConfig>() {

			@Override
			public String entityType() {
				return "isc_database_link";
			}

			@Override
			public ConnectionConfig create(DynamicObject cfg) {
				return new ConnectionConfig(cfg);
			}

			@Override
			public Class<ConnectionConfig> target() {
				return ConnectionConfig.class;
			}
		});
	}
}
