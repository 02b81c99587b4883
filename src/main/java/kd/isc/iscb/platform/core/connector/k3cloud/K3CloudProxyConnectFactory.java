/*
 * Connects the integration platform to a K3Cloud system and answers the platform's connector
 * calls. Most operations build a new K3CloudProxyContext from the connection's config and hand it
 * to a helper for metadata, queries, business actions or attachments. callService takes a
 * different route: it gets a session through K3ApiCookieCache using the compiled login script,
 * then evaluates the compiled invoke script. bindScript must therefore run before callService,
 * because it fills the script fields that method reads. Failures in query, business actions and
 * service calls go to ConnectionWrapper.rewrite and are then rethrown, and several operations
 * always throw UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.AttachUtil;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory;
import kd.isc.iscb.platform.core.connector.k3cloud.attachment.K3CloudAttachmentInputStream;
import kd.isc.iscb.platform.core.connector.k3cloud.attachment.K3CloudAttachmentOutputStream;
import kd.isc.iscb.platform.core.connector.k3cloud.attachment.K3CloudAttachmentUtil;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.EntityInfo;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.EnumInfo;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;

/**
 * <h1>金蝶云星空连接器工厂</h1>
 */
public final class K3CloudProxyConnectFactory implements ExtensibleConnectionFactory {

	static {
		// Runs once when the class is loaded, so Functions.init has already completed before
		// bindScript compiles any script.
		Functions.init();
	}

	/**
	 * Null until bindScript runs; callService hands it to K3ApiCookieCache.get, and getLoginScript
	 * exposes it within the package.
	 */
	private Script loginScript;
	/**
	 * Evaluated by callService against a context that holds the session and the call arguments.
	 */
	private Script invokeScript;
	private Script refreshScript;

	@Override
	public void bindScript(String loginScript, String refreshScript, String invokeScript, String testScript, String extensions) {
		// Only the login, invoke and refresh scripts are compiled and stored; the other three
		// arguments are not kept.
		this.loginScript = Script.compile(loginScript);
		this.invokeScript = Script.compile(invokeScript);
		this.refreshScript = Script.compile(refreshScript);
	}

	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		return new K3CloudConnectionWrapper(this, cfg);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		DynamicObject cfg = cn.getConfig();
		// The test script in the config is checked first, then CookieCache.connectCloud opens a
		// connection; the test passes when neither step throws.
		WebApiConnectionFactory.checkWebApiTestScript(cfg, this.getClass());
		K3CloudProxyContext ctx = new K3CloudProxyContext(cfg);
		CookieCache.connectCloud(ctx);
	}

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		K3CloudProxyContext ctx = new K3CloudProxyContext(cn.getConfig());
		return K3CloudUtil.getMetaList(ctx);
	}

	@Override
	public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
		K3CloudProxyContext ctx = new K3CloudProxyContext(cn.getConfig());
		return EntityInfo.getEntityInfo(ctx, name);
	}

	@Override
	public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
		K3CloudProxyContext ctx = new K3CloudProxyContext(cn.getConfig());
		return EnumInfo.getEnumInfo(ctx, name);
	}

	@Override
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		K3CloudProxyContext ctx = new K3CloudProxyContext(cn.getConfig());
		try {
			// The filter is checked before any remote query, so a badly formatted in-list fails
			// here with a readable message instead of at the server.
			parseFilter(filter);
			return QueryCloudData.get(ctx, entity, requires, filter, orderBy);
		} catch (Exception e) {
			// ConnectionWrapper.rewrite receives the exception together with this connection, and
			// then the same exception object is rethrown.
			ConnectionWrapper.rewrite(e, cn);
			throw e;
		}
	}

	/**
	 * 过滤条件是in和not in且值为字符串时，值既不以"["开头也不以"]"结尾则抛出异常
	 * 
	 * @param filter 过滤条件
	 */
	private static void parseFilter(List<Map<String, Object>> filter) {
		for (Map<String, Object> map : filter) {
			String filterCompare = D.s(map.get("filter_compare"));
			Object filter_value = map.get("filter_value");
			// Compares the operator without regard to case, and checks only String values; a List
			// value is not checked at all.
			if (("in".equalsIgnoreCase(filterCompare) || "not in".equalsIgnoreCase(filterCompare)) && filter_value instanceof String) {
				String tempValue = D.s(filter_value);
				// The value is rejected only when it neither starts with "[" nor ends with "]".
				// For example, "123" under "in" throws, while "[123]" and "['abc','edf']" pass.
				if (tempValue != null && (!tempValue.startsWith("[") && !tempValue.endsWith("]"))) {
					String meg = String.format(ResManager.loadKDString("源是星空企业版,过滤条件是in和not in的时候,过滤的值需要是以下格式[123]、[123,456]、['abc']、['abc','edf'],当前输入的值为%s。", "K3CloudProxyConnectFactory_5", "isc-iscb-platform-core", new Object[0]), filter_value);
					throw new IscBizException(meg);
				}
			}
		}
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
		try {
			// Forwards to the seven-argument overload with an empty map of target action
			// parameters.
			return doBizAction(cn, entity, data, judgeFields, actions, Collections.<String, Object>emptyMap(), proxy_user);
		} catch (Exception e) {
			ConnectionWrapper.rewrite(e, cn);
			throw e;
		}
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields,
			List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {
		K3CloudProxyContext ctx = new K3CloudProxyContext(cn.getConfig());
		try {
			return K3CloudBizAction.doBizAction(ctx, entity, data, judgeFields, actions, targetActionParams, proxy_user);
		} catch (Exception e) {
			ConnectionWrapper.rewrite(e, cn);
			throw e;
		}
	}

	@Override
	public Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxyUser) {
		DynamicObject cfg = cn.getConfig();
		// The session is looked up or created for this config through the login script, and the
		// script context is built from the config plus that session.
		Object session = K3ApiCookieCache.get(cfg, loginScript);
		Map<String, Object> ctx = K3ApiCookieCache.createContext(cfg, session);
		// The invoke script reads the service name, parameters and proxy user from these
		// "$"-prefixed keys.
		ctx.put("$service", service);
		ctx.put("$params", params);
		ctx.put("$proxy_user", proxyUser);
		try {
			return invokeScript.eval(ctx);
		} catch (Exception e) {
			ConnectionWrapper.rewrite(e, cn);
			throw e;
		}
	}

	Script getLoginScript() {
		return loginScript;
	}

	public Script getRefreshScript() {
		return refreshScript;
	}

	/**
	 * This method and the four after it are not offered by this connector: each always throws
	 * UnsupportedOperationException with a localized message.
	 */
	@Override
	public Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
		throw new UnsupportedOperationException(ResManager.loadKDString("星空连接器不支持获取API元数据。", "K3CloudProxyConnectFactory_0", "isc-iscb-platform-core", new Object[0]));
	}

	@Override
	public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
		throw new UnsupportedOperationException(ResManager.loadKDString("星空连接器不支持数据表查询。", "K3CloudProxyConnectFactory_1", "isc-iscb-platform-core", new Object[0]));
	}

	@Override
	public Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxy_user) {
		throw new UnsupportedOperationException(ResManager.loadKDString("星空连接器不支持调用数据处理类。", "K3CloudProxyConnectFactory_2", "isc-iscb-platform-core", new Object[0]));
	}

	@Override
	public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
		throw new UnsupportedOperationException(ResManager.loadKDString("星空连接器不支持解除事件绑定。", "K3CloudProxyConnectFactory_3", "isc-iscb-platform-core", new Object[0]));
	}

	@Override
	public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity, String[] events, Map<String, Object> requires) {
		throw new UnsupportedOperationException(ResManager.loadKDString("星空不支持事件触发，请使用 定时启动 增量集成，或星空单据二开主动调用集成云的启动方案/集成方案转API推送数据。", "K3CloudProxyConnectFactory_4", "isc-iscb-platform-core", new Object[0]));
	}

	@Override
	public boolean supportsRemoteDeploy() {
		return false;
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		// valueOf throws IllegalArgumentException for a name that is not a MetaType constant.
		// ENTITY and ENUM return true, and every other constant falls through to false.
		switch (MetaType.valueOf(type)) {
			case ENTITY:
				return true;
			case ENUM:
				return true;
		}
		return false;
	}

	@Override
	public boolean supportsAttachment(ConnectionWrapper cn) {
		return true;
	}

	@Override
	public boolean isAttachmentChanged(ConnectionWrapper cn, Map<String, Object> fileInfo, String md5Code) {
		// The fileInfo map and the md5 code go to K3CloudAttachmentUtil, which compares them
		// against the remote attachment.
		K3CloudProxyContext ctx = new K3CloudProxyContext(cn.getConfig());
		return K3CloudAttachmentUtil.isAttachmentChanged(ctx, fileInfo, md5Code);
	}

	@Override
	public AbstractInputStream getAttachmentReader(ConnectionWrapper cn, Map<String, Object> fileInfo) {
		K3CloudProxyContext ctx = new K3CloudProxyContext(cn.getConfig());
		return new K3CloudAttachmentInputStream(ctx, fileInfo);
	}

	@Override
	public AbstractOutputStream getAttachmentWriter(ConnectionWrapper cn, Map<String, Object> fileInfo) {
		K3CloudProxyContext ctx = new K3CloudProxyContext(cn.getConfig());
		// The writer uploads in chunks whose size comes from AttachUtil.getBlockSize.
		return new K3CloudAttachmentOutputStream(ctx, fileInfo, AttachUtil.getBlockSize());
	}
}
