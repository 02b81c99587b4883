/*
 * Adapts an IERP system to the platform's JDBC-style and HTTP connector contracts, mostly by
 * forwarding each operation to RemoteSystem or IerpUtil. Each remote method builds a fresh
 * IerpProxyContext from the wrapper's configuration, so no context is kept between calls and token
 * refresh happens inside that context. A few methods answer locally: capability flags,
 * metadata-type checks, TOP-style SQL rewriting, the identifier quote and the HTTP URL.
 * Transactions are reported unsupported, while events, batch business actions, attachments and
 * remote deployment are reported supported.
 */
package kd.isc.iscb.platform.core.connector.ierp;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.AttachUtil;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.HttpConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.WorkflowInfo;
import kd.isc.iscb.platform.core.util.CollectionUtils;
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
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public final class IERPConnectionFactory implements JdbcConnectionFactory, HttpConnectionFactory {

	/**
	 * Opens the remote connection through RemoteSystem and wraps it so that get answers
	 * ROOT_ORG_ID by sending the GetRootOrgId command over the same context created here; every
	 * other property falls through to the base wrapper.
	 */
	@Override
	public JdbcConnectionWrapper create(DynamicObject cfg) {
		IerpProxyContext ctx = new IerpProxyContext(cfg);
		Connection cn = RemoteSystem.getConnection(ctx);
		return new JdbcConnectionWrapper(cn, this, cfg) {
			@Override
			public Object get(String property) {
				// Matched exactly and case-sensitively, and the command map is rebuilt on every
				// call.
				if ("ROOT_ORG_ID".equals(property)) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("command", "GetRootOrgId");
					return ctx.invoke(params);
				}
				return super.get(property);
			}
		};
	}

	@Override
	public void test(ConnectionWrapper cn) {
		// Test, metadata and table lookups each build their own context from the current
		// configuration rather than reuse one, so a changed configuration is picked up on the next
		// call.
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		RemoteSystem.test(ctx);
	}

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		return RemoteSystem.getMetaList(ctx);
	}

	@Override
	public Table getTable(JdbcConnectionWrapper cn, String table_name) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		return RemoteSystem.getTable(ctx, table_name);
	}

	@Override
	public Map<String, Index> getIndexInfo(JdbcConnectionWrapper cn, String table_name) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		return RemoteSystem.getIndexInfo(ctx, table_name);
	}

	@Override
	public boolean supportsTransaction() {
		return false;
	}

	@Override
	public void classify(JdbcConnectionWrapper cn, Table table, List<Map<String, Object>> rows, List<Column> judgeFields,
			List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		// Argument order differs from this method's own signature: judgeFields is passed before
		// rows.
		RemoteSystem.classify(ctx, table, judgeFields, rows, for_insert, for_update);
	}

	@Override
	public Map<String, Object> getTableInfo(JdbcConnectionWrapper cn, String table_name) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		return RemoteSystem.getTableInfo(ctx, table_name);
	}

	@Override
	public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		return RemoteSystem.getEntityInfo(ctx, name);
	}

	@Override
	public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		return RemoteSystem.getEnumInfo(ctx, name);
	}

	@Override
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		// Querying maps to RemoteSystem.retrieveData, with requires, filter and orderBy passed
		// unchanged.
		return RemoteSystem.retrieveData(ctx, entity, requires, filter, orderBy);
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
		// Delegates to the overload below with an immutable empty parameter map, so both overloads
		// end in doBizActionWithParams.
		return doBizAction(cn, entity, data, judgeFields, actions, Collections.<String, Object>emptyMap(), proxy_user);
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		return RemoteSystem.doBizActionWithParams(ctx, entity, data, judgeFields, actions, targetActionParams, proxy_user);
	}

	@Override
	public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batchData, String pk, Map<String, List<String>> judgeFields, String action, String proxy_user) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		// Unlike doBizAction, the two batch overloads call separate RemoteSystem methods instead
		// of one delegating to the other.
		return RemoteSystem.doBatchBizAction(ctx, entity, batchData, pk, judgeFields, action, proxy_user);
	}

	@Override
	public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, String action, Map<String, Object> targetActionParams, String proxy_user) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		return RemoteSystem.doBatchBizActionWithParams(ctx, entity, batch, pk, judgeFields, action, targetActionParams, proxy_user);
	}

	@Override
	public boolean supportsBizBatchAction(ConnectionWrapper cn) {
		// Returns true whatever connection is passed.
		return true;
	}

	@Override
	public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable,
			Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		// Only the main table's name is sent, while entry tables go through as given.
		return RemoteSystem.doDataAction(ctx, data, mainTable.getName(), entryTables, judgeFields, actions);
	}

	@Override
	public Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data,
			Map<String, List<String>> judgeFields, String proxy_user) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		return RemoteSystem.callDataHandler(ctx, targetDataHandler, data, judgeFields, proxy_user);
	}

	@Override
	public boolean supportsEvent() {
		return true;
	}

	@Override
	public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
		// Binding and unbinding are both keyed by hub, trigger type, trigger id and entity; attach
		// also sends the event names and required fields.
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		RemoteSystem.detachEvents(ctx, iscHub, type, triggerId, entity);
	}

	@Override
	public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity,
			String[] events, Map<String, Object> requires) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		RemoteSystem.attachEvents(ctx, iscHub, type, triggerId, entity, events, requires);
	}

	@Override
	public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
		// Accepts only SQL starting with lowercase select or uppercase SELECT with no leading
		// space; mixed case such as Select, or leading whitespace, is rejected with the SQL as the
		// message.
		if ( ! sql.startsWith("select") && ! sql.startsWith("SELECT")) {
			throw new IllegalArgumentException(sql);
		}
		// Drops the first six characters and splices in TOP n, e.g. "select a from t" with topN 10
		// becomes "SELECT TOP 10  a from t", keeping the space after select and so giving a double
		// space.
		return "SELECT TOP " + topN + " " + sql.substring("SELECT".length());
	}

	@Override
	public boolean supportsRemoteDeploy() {
		return true;
	}

	@Override
	public void deploy(ConnectionWrapper cn, String ierpServerURL, String adminPassword, PermissionMode mode) {
		// Deployment and permission pushing give IerpUtil the raw configuration instead of a proxy
		// context.
		IerpUtil.deploy(cn.getConfig(), ierpServerURL, adminPassword, mode);
	}
	
	@Override
	public void pushPermission(ConnectionWrapper cn, Map<Object, Object> permission, String adminPassword) {
		IerpUtil.pushPermission(cn.getConfig(), permission, adminPassword);
	}

	@Override
	public void rePushEventData(ConnectionWrapper cn, List<Object> ids) {
		//若空列表，则直接返回，不调用远程重推服务
		if (CollectionUtils.isEmpty(ids)) {
			return;
		}
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		RemoteSystem.rePushEventData(ctx, ids);
	}

	@Override
	public Map<String, InitResult> checkInitState(ConnectionWrapper cn, Map<String, Object> data,
			String adminPassword) {
		// Initial-state checks and environment setup hand over the whole wrapper rather than only
		// its configuration.
		return IerpUtil.checkInitState(cn, data, adminPassword);
	}

	@Override
	public Map<String, InitResult> initEnv(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {
		return IerpUtil.initEnv(cn, data, adminPassword);
	}

	@Override
	public char getQuot() {
		// Returns the space character as the identifier quote.
		return 0x20;
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		// MetaType.valueOf throws IllegalArgumentException for a name that is not a constant and
		// NullPointerException for null, so type must be an exact constant name; the listed kinds
		// answer true without contacting the remote.
		switch (MetaType.valueOf(type)) {
		case ENTITY:
		case TABLE:
		case ENUM:
		case VIEW:
		case SERVICE:
			return true;
		default:
			return false;
		}
	}

	@Override
	public void raiseEvent(ConnectionWrapper cn, String handler, Map<String, Object> data) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		RemoteSystem.raiseEvent(ctx, handler, data);
	}

	@Override
	public Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxyUser) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		// The proxy user is passed straight through; getServiceInfo returns one map and
		// getServiceInfoX a list of maps for the same service name.
		return RemoteSystem.callService(ctx, service, params, proxyUser);
	}

	@Override
	public Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		return RemoteSystem.getServiceInfo(ctx, service_name);
	}

	@Override
	public List<Map<String, Object>> getServiceInfoX(ConnectionWrapper cn, String service_name) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		return RemoteSystem.getServiceInfoX(ctx, service_name);
	}

	@Override
	public AbstractInputStream getAttachmentReader(ConnectionWrapper cn, Map<String, Object> fileInfo) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		return RemoteSystem.getAttachmentReader(ctx, fileInfo);
	}

	@Override
	public AbstractOutputStream getAttachmentWriter(ConnectionWrapper cn, Map<String, Object> fileInfo) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		return RemoteSystem.getAttachmentWriter(ctx, fileInfo, AttachUtil.getBlockSize());
	}

	@Override
	public boolean supportsAttachment(ConnectionWrapper cn) {
		// Attachment reading, writing, the MD5 change check and list retrieval all go through
		// RemoteSystem.
		return true;
	}

	@Override
	public boolean isAttachmentChanged(ConnectionWrapper cn, Map<String, Object> fileInfo, String md5Code) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		return RemoteSystem.isAttachmentChanged(ctx, fileInfo, md5Code);
	}

	@Override
	public List<Map<String, Object>> retrieveAttachList(ConnectionWrapper cn, Map<String, Object> invokeParam) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		return RemoteSystem.retrieveAttachList(ctx, invokeParam);
	}

	@Override
	public String netSpeedTest(ConnectionWrapper cn) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		return RemoteSystem.netSpeedTest(ctx);
	}

	@Override
	public List<WorkflowInfo> initiateWorkflow(ConnectionWrapper cn,
			String entity, String operation,List<String> idList,
			String proxyUser, Map<String, Object> extendInfo) {
		// The three workflow methods turn the remote list of maps into WorkflowInfo objects via
		// WorkflowInfo.toList.
		RemoteContext ctx = new IerpProxyContext(cn.getConfig());
		List<Map<String, Object>> list = RemoteSystem.initiateWorkflow(ctx, entity, operation, idList, proxyUser, extendInfo);
		return WorkflowInfo.toList(list);
	}
	
	@Override
	public List<WorkflowInfo> queryWorkflowState(ConnectionWrapper cn, String entity, String operation,
			List<String> idList) {
		RemoteContext ctx = new IerpProxyContext(cn.getConfig());
		List<Map<String, Object>> list = RemoteSystem.queryWorkflowState(ctx, entity, operation, idList);
		return WorkflowInfo.toList(list);
	}

	@Override
	public List<WorkflowInfo> getWorkflowState(ConnectionWrapper cn, List<String> workflowInstanceIdList) {
		RemoteContext ctx = new IerpProxyContext(cn.getConfig());
		List<Map<String, Object>> list = RemoteSystem.getWorkflowState(ctx, workflowInstanceIdList);
		return WorkflowInfo.toList(list);
	}

	@Override
	public String getHttpURL(DynamicObject dynamicObject) {
		String protocal = D.s(dynamicObject.getString("http_protocal"));
		if ( protocal == null ) {
			protocal = "http";
		}
		String url=protocal+"://" + dynamicObject.getString("server_ip") + ":"
				+ dynamicObject.getString("server_port") + dynamicObject.getString("web_app");
		return url;
	}

	@Override
	public void undeploy(ConnectionWrapper cn, String iscHub, String ierpServerURL, String adminPassword) {
		IerpProxyContext ctx = new IerpProxyContext(cn.getConfig());
		try {
			IerpUtil.undeploy(cn.getConfig(), ctx, iscHub, ierpServerURL, adminPassword);
		} catch(Throwable e) {
			// A failure whose cascaded message contains the remote's not-implemented text for
			// remote_undeploy is rethrown as a business exception saying the remote version lacks
			// undeploy; every other failure is rethrown unchanged.
			if (StringUtil.getCascadeMessage(e).contains("命令（remote_undeploy）未实现")) {
				throw new IscBizException(ResManager.loadKDString("远端苍穹版本不支持“反部署”功能，请更新苍穹版本至V5.0.009及以上", "IERPConnectionFactory_3", "isc-iscb-platform-core", new Object[] {}), e);
			}
			throw e;
		}
	}

}
