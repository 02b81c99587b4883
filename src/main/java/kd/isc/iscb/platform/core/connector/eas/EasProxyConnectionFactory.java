/*
 * Exposes a remote EAS proxy as both a JDBC-style and an HTTP-style connection source. Almost
 * every operation builds a fresh EasProxyContext from the connection's config record and hands the
 * call to RemoteSystem, so the factory keeps no state between calls. Administrative operations
 * (environment check, initialisation, undeploy) first encrypt their payload with a key derived
 * from the admin password and the configured algorithm. Several features are gated by the version
 * reported by the context: initEnv needs 3.1, undeploy 4.1, batch actions 5.0 and callback testing
 * 6.1, and older proxies get an IscBizException instead.
 */
package kd.isc.iscb.platform.core.connector.eas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.AttachUtil;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorVersion;
import kd.isc.iscb.platform.core.connector.HttpConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.WorkflowInfo;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.InitResult;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.client.RemoteContext;
import kd.isc.iscb.util.connector.client.RemoteSystem;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

/**
 * EAS Proxy数据源
 *
 */
public final class EasProxyConnectionFactory implements JdbcConnectionFactory, HttpConnectionFactory {
	@Override
	public boolean supportsTransaction() {
		// Reports that this source offers no transaction support.
		return false;
	}

	@Override
	public JdbcConnectionWrapper create(DynamicObject cfg) {
		// The wrapper keeps this factory and cfg, which is how later calls recover the config
		// through cn.getConfig().
		EasProxyContext ctx = new EasProxyContext(cfg);
		Connection cn = RemoteSystem.getConnection(ctx);
		return new JdbcConnectionWrapper(cn, this, cfg);
	}

	@Override
	public Table getTable(JdbcConnectionWrapper cn, String table_name) {
		// A new context is built on each call from the wrapper's config; nothing is cached between
		// metadata lookups.
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.getTable(ctx, table_name);
	}

	@Override
	public Map<String, Index> getIndexInfo(JdbcConnectionWrapper cn, String table_name) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.getIndexInfo(ctx, table_name);
	}

	@Override
	public void classify(JdbcConnectionWrapper cn, Table table, List<Map<String, Object>> rows, List<Column> judgeFields, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		// The argument order differs from this method's own signature: judgeFields comes before
		// rows in the remote call.
		RemoteSystem.classify(ctx, table, judgeFields, rows, for_insert, for_update);
	}

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.getMetaList(ctx);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		RemoteSystem.test(ctx);
	}

	@Override
	public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.getEntityInfo(ctx, name);
	}

	@Override
	public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.getEnumInfo(ctx, name);
	}

	@Override
	public Map<String, Object> getTableInfo(JdbcConnectionWrapper cn, String table_name) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.getTableInfo(ctx, table_name);
	}

	@Override
	public Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.getServiceInfo(ctx, service_name);
	}

	@Override
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		// The entity name is checked before any context is built, so a rejected name throws
		// without contacting the proxy.
		Util.checkEntityName(entity);
		
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.retrieveData(ctx, entity, requires, filter, orderBy);
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
		Util.checkEntityName(entity);
		
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.doBizAction(ctx, entity, data, judgeFields, actions, proxy_user);
	}

	@Override
	public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		// Only the main table's name crosses to the proxy, while entry tables are passed as given.
		return RemoteSystem.doDataAction(ctx, data, mainTable.getName(), entryTables, judgeFields, actions);
	}

	@Override
	public Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxy_user) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.callDataHandler(ctx, targetDataHandler, data, judgeFields, proxy_user);
	}

	@Override
	public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		RemoteSystem.detachEvents(ctx, iscHub, type, triggerId, entity);
	}

	@Override
	public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity, String[] events, Map<String, Object> requires) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		RemoteSystem.attachEvents(ctx, iscHub, type, triggerId, entity, events, requires);
	}

	@Override
	public void deploy(ConnectionWrapper cn, String ierpServerURL, String adminPassword, PermissionMode mode) {
		DynamicObject cfg = cn.getConfig();
		// After deployment the ConnectorVersion entry for this proxy's version URL is removed, so
		// an older version value is not kept.
		Util.deploy(cfg, D.s(ierpServerURL), adminPassword, mode);
		
		String url = Util.generateVersionURL(cfg);
		ConnectorVersion.remove(url);
	}

	@Override
	public void pushPermission(ConnectionWrapper cn, Map<Object, Object> permission, String adminPassword) {
		DynamicObject cfg = cn.getConfig();
		Util.pushPermission(cfg, permission, adminPassword);
	}

	@Override
	public Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxyUser) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.callService(ctx, service, params, proxyUser);
	}

	@Override
	public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
		// Only statements starting with all-lower or all-upper "select" pass; "Select ..." throws
		// IllegalArgumentException carrying the SQL.
		if (!(sql.startsWith("select") || sql.startsWith("SELECT"))) {
			throw new IllegalArgumentException(sql);
		}
		
		// The first six characters are dropped whatever their case, e.g. "select a from t" with
		// topN 10 gives "SELECT TOP 10  a from t" (the original space is kept).
		return "SELECT TOP " + topN + " " + sql.substring("SELECT".length());
	}

	@Override
	public char getQuot() {
		// A space is returned as the quote character.
		return ' ';
	}

	@Override
	public boolean supportsRemoteDeploy() {
		return true;
	}

	@Override
	public boolean supportsEvent() {
		return true;
	}
	
	@Override
	public void rePushEventData(ConnectionWrapper cn, List<Object> ids) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		RemoteSystem.rePushEventData(ctx, ids);
	}
	
	@Override
	public Map<String, InitResult> checkInitState(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {
		// The data is serialised with null values kept, so keys whose value is null still reach
		// the proxy inside the encrypted payload.
		String key = Util.generateKey(adminPassword, Util.getAlgorithm(cn.getConfig()));
		String encryptData = Cipher.encrypt(JSON.toJSONString(data, SerializerFeature.WriteMapNullValue), key);
		
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		// The proxy's reply is parsed as JSON into a map of InitResult objects keyed by name.
		return JSON.parseObject(RemoteSystem.checkInitState(ctx, encryptData), new TypeReference<Map<String, InitResult>>() {}, new Feature[]{});
	}
	
	@Override
	public Map<String, InitResult> initEnv(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {
		String key = Util.generateKey(adminPassword, Util.getAlgorithm(cn.getConfig()));
		String encryptData = Cipher.encrypt(JSON.toJSONString(data, SerializerFeature.WriteMapNullValue), key);
		
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		// The payload is encrypted before the version check, so on a proxy below 3.1 that work is
		// done and then the exception is thrown.
		if(ctx.getVersion() >= 3.1) {
			return JSON.parseObject(RemoteSystem.initEnv(ctx, encryptData), new TypeReference<Map<String, InitResult>>() {}, new Feature[]{});
		} else {
			throw new IscBizException(ResManager.loadKDString("请更新eas连接器相关jar包再使用环境初始化功能", "EasProxyConnectionFactory_0", "isc-iscb-platform-core", new Object[0]));
		}
	}

	@Override
	public void invokeCallbackHandler(ConnectionWrapper cn, String callbackHandler, Map<String, Object> response) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		RemoteSystem.invokeCallbackHandler(ctx, callbackHandler, response);
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		// The file-list pseudo entry is rejected before the type is parsed.
		if ("$FILE_LIST".equals(metaFullname)) {
			return false;
		}
		// MetaType.valueOf throws IllegalArgumentException for a type name that is not an enum
		// constant, so an unknown type does not reach the default branch.
		switch (MetaType.valueOf(type)) {
		case ENTITY:
			return true;
		case ENUM:
			return true;
		case TABLE:
			return true;
		case SERVICE:
			return true;
		case VIEW:
			return true;
		case QUERY:
			return true;
		// Only ENTITY, ENUM, TABLE, SERVICE, VIEW and QUERY count as present; any other MetaType
		// constant yields false.
		default:
			return false;
		}
	}

	@Override
	public void raiseEvent(ConnectionWrapper cn, String handler, Map<String, Object> data) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		RemoteSystem.raiseEvent(ctx, handler, data);
	}

	@Override
	public AbstractInputStream getAttachmentReader(ConnectionWrapper cn, Map<String, Object> fileInfo) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.getAttachmentReader(ctx, fileInfo);
	}

	@Override
	public AbstractOutputStream getAttachmentWriter(ConnectionWrapper cn, Map<String, Object> fileInfo) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		// Writes are split into blocks whose size comes from AttachUtil.getBlockSize.
		return RemoteSystem.getAttachmentWriter(ctx, fileInfo, AttachUtil.getBlockSize());
	}

	@Override
	public boolean supportsAttachment(ConnectionWrapper cn) {
		return true;
	}

	@Override
	public boolean isAttachmentChanged(ConnectionWrapper cn, Map<String, Object> fileInfo, String md5Code) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.isAttachmentChanged(ctx, fileInfo, md5Code);
	}

	@Override
	public List<Map<String, Object>> retrieveAttachList(ConnectionWrapper cn, Map<String, Object> invokeParam) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.retrieveAttachList(ctx, invokeParam);
	}

	@Override
	public int removeLogs(ConnectionWrapper cn, Map<String, Object> params) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.removeLogs(ctx, params);
	}

	@Override
	public String netSpeedTest(ConnectionWrapper cn) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.netSpeedTest(ctx);
	}

	@Override
	public List<String> invokeBotp(ConnectionWrapper cn, String botpNumber, List<String> idList, String proxyUser, Map<String, Object> extendInfo) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.invokeBotp(ctx, botpNumber, idList, proxyUser, extendInfo);
	}

	@Override
	public List<WorkflowInfo> initiateWorkflow(ConnectionWrapper cn, String entity, String operation, List<String> idList, String proxyUser, Map<String, Object> extendInfo) {
		// The remote call returns plain maps, which WorkflowInfo.toList turns into typed results.
		RemoteContext ctx = new EasProxyContext(cn.getConfig());
		List<Map<String, Object>> list = RemoteSystem.initiateWorkflow(ctx, entity, operation, idList, proxyUser, extendInfo);
		return WorkflowInfo.toList(list);
	}

	@Override
	public List<WorkflowInfo> queryWorkflowState(ConnectionWrapper cn, String entity, String operation, List<String> idList) {
		RemoteContext ctx = new EasProxyContext(cn.getConfig());
		List<Map<String, Object>> list = RemoteSystem.queryWorkflowState(ctx, entity, operation, idList);
		return WorkflowInfo.toList(list);
	}

	@Override
	public List<WorkflowInfo> getWorkflowState(ConnectionWrapper cn, List<String> workflowInstanceIdList) {
		RemoteContext ctx = new EasProxyContext(cn.getConfig());
		List<Map<String, Object>> list = RemoteSystem.getWorkflowState(ctx, workflowInstanceIdList);
		return WorkflowInfo.toList(list);
	}

	@Override
	public String getHttpURL(DynamicObject dynamicObject) {
		// The scheme rule matches the one in the db_proxy Util: a null result falls back to http.
		String protocal = D.s(dynamicObject.getString("http_protocal"));
		if (protocal == null) {
			protocal = "http";
		}
		String url = protocal + "://" + dynamicObject.getString("server_ip") + ":" + dynamicObject.getString("server_port") + "/isc/proxy";
		return url;
	}

	@Override
	public void undeploy(ConnectionWrapper cn, String iscHub, String ierpServerURL, String adminPassword) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		// The access key and the admin-password key are both derived from the same config record,
		// so the proxy can check the hash with its own copy.
		String accessKey = Util.getEasAccessKey(cn.getConfig());
		String key = Util.generateKey(adminPassword, Util.getAlgorithm(cn.getConfig()));
		Map<String, Object> m = new HashMap<String, Object>();
		// "h" is the MD5 of the server URL followed directly by the access key, with no separator,
		// and "t" timestamps the request.
		m.put("h", Hash.md5(ierpServerURL + accessKey));
		m.put("t", System.currentTimeMillis());
		String data = Cipher.encrypt(Json.toString(m), key);
		// Undeploy needs proxy version 4.1 or later; the encrypted payload is built first either
		// way.
		if(ctx.getVersion() >= 4.1) {
			RemoteSystem.undeploy(ctx, iscHub, data);
		} else {
			throw new IscBizException("当前EAS服务器上的连接器sp包不支持“反部署”功能，请升级EAS连接器sp包。（连接器sp包下载地址：https://community.example/article/146134）");
		}
	}

	@Override
	public boolean supportsBizBatchAction(ConnectionWrapper cn) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		// Batch support is decided by the remote version on every call, so upgrading the proxy
		// switches it on without a change here.
		return ctx.getVersion() >= 5.0;
	}

	@Override
	public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, String action,
			String proxy_user) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		return RemoteSystem.doBatchBizAction(ctx, entity, batch, pk, judgeFields, action, proxy_user);
	}

	@Override
	public void callbackTest(ConnectionWrapper cn) {
		EasProxyContext ctx = new EasProxyContext(cn.getConfig());
		// Callback testing needs proxy version 6.1; older proxies raise an IscBizException before
		// any remote call.
		if (ctx.getVersion() >= 6.1) {
			RemoteSystem.callbackTest(ctx);
		} else {
			throw new IscBizException("当前EAS服务器上的连接器sp包不支持“回调测试”功能，请升级EAS连接器sp包。（连接器sp包下载地址：https://community.example/article/146134）");
		}
	}
}
