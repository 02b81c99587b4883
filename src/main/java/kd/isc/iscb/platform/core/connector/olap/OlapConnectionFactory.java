/*
 * Adapts the generic connector contract to OLAP by delegating each operation to an
 * OlapConnectionWrapper that create builds from the configuration object. Every delegating method
 * first calls ensureFluidControl on the wrapper, then casts it and passes the wrapper's own config
 * along with the request arguments. On any exception, it hands the exception to
 * ConnectionWrapper.rewrite and then rethrows that same exception object. The doBizAction and
 * doBatchBizAction overloads without target action parameters forward to the fuller overload with
 * an empty map.
 */
package kd.isc.iscb.platform.core.connector.olap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.io.ObjectReader;

public class OlapConnectionFactory implements ConnectionFactory {

	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		return new OlapConnectionWrapper(this, cfg);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		cn.ensureFluidControl();
		// The cast sits inside the try, so a wrapper that is not an OlapConnectionWrapper fails
		// with a ClassCastException that also goes through rewrite. Rethrowing the caught
		// Exception compiles because the try body throws only unchecked exceptions.
		try {
			((OlapConnectionWrapper) cn).test(cn.getConfig());
		} catch (Exception e) {
			ConnectionWrapper.rewrite(e, cn);
			throw e;
		}
	}

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		cn.ensureFluidControl();
		try {
			return ((OlapConnectionWrapper) cn).getMetaList(cn.getConfig());
		} catch (Exception e) {
			ConnectionWrapper.rewrite(e, cn);
			throw e;
		}
	}

	@Override
	public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String mainEntity) {
		cn.ensureFluidControl();
		try {
			return ((OlapConnectionWrapper) cn).getEntityInfo(cn.getConfig(), mainEntity);
		} catch (Exception e) {
			ConnectionWrapper.rewrite(e, cn);
			throw e;
		}
	}

	@Override
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String mainEntity,
			Map<String, Object> requires,
			List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		cn.ensureFluidControl();
		try {
			// The wrapper's query takes requires, filter and mainEntity in that order, which
			// differs from the order of this method's parameters.
			return ((OlapConnectionWrapper) cn).query(cn.getConfig(), requires, filter, mainEntity);
		} catch (Exception e) {
			ConnectionWrapper.rewrite(e, cn);
			throw e;
		}
	}

	@Override
	public boolean supportsBizBatchAction(ConnectionWrapper cn) {
		// Reports batch support unconditionally, so callers may route work to doBatchBizAction.
		return true;
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String mainEntity, Map<String, Object> actionParams,
			Map<String, List<String>> pkMappings, List<String> targetEntitys, String targetSystemId) {
		return doBizAction(cn, mainEntity, actionParams, pkMappings, targetEntitys, Collections.<String, Object>emptyMap(), targetSystemId);
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String mainEntity, Map<String, Object> actionParams,
			Map<String, List<String>> pkMappings,
			List<String> targetEntitys, Map<String, Object> targetActionParams, String targetSystemId) {
		cn.ensureFluidControl();
		try {
			// Arguments are reordered for the wrapper: target entities, then action parameters,
			// then the main entity.
			return ((OlapConnectionWrapper) cn).doBizAction(cn.getConfig(), targetEntitys, actionParams, mainEntity);
		} catch (Exception e) {
			ConnectionWrapper.rewrite(e, cn);
			throw e;
		}
	}

	@Override
	public List<Response> doBatchBizAction(ConnectionWrapper cn, String mainEntity, List<Map<String, Object>> actionEntity,
			String primaryKey, Map<String, List<String>> pkMappings, String targetAction, String targetSystemId) {
		return doBatchBizAction(cn, mainEntity, actionEntity, primaryKey, pkMappings, targetAction, Collections.<String, Object>emptyMap(), targetSystemId);
	}

	@Override
	public List<Response> doBatchBizAction(ConnectionWrapper cn, String mainEntity,
			List<Map<String, Object>> actionEntity,
			String primaryKey, Map<String, List<String>> pkMappings, String targetAction,
			Map<String, Object> targetActionParams,
			String targetSystemId) {
		cn.ensureFluidControl();
		try {
			return ((OlapConnectionWrapper) cn).doBatchBizAction(cn.getConfig(), actionEntity, targetAction, mainEntity);
		} catch (Exception e) {
			ConnectionWrapper.rewrite(e, cn);
			throw e;
		}
	}
}
