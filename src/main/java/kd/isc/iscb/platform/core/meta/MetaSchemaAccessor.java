/*
 * Runs a READ, WRITE or EXECUTE test against a metadata record. The record's "type" string selects
 * a Type constant, and run checks that the type supports the method before it opens any
 * connection. The connection comes from the data source that the record's group_id points to, and
 * a resource-license flag is pushed only while that lookup runs. SERVICE and QUERY override their
 * operations to forward to ServiceUtil.callService, while the base Type methods throw
 * UnsupportedOperationException naming the constant and operation.
 */
package kd.isc.iscb.platform.core.meta;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.ServiceUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;

public class MetaSchemaAccessor {
	public enum Method {
		READ, WRITE, EXECUTE
	}

	public static Object run(DynamicObject meta, Method method, Map<String, Object> params, String proxy_user) {
		// Type.valueOf matches the stored string exactly, including case, so an unknown type
		// throws IllegalArgumentException and a null type throws NullPointerException.
		Type type = Type.valueOf(meta.getString("type"));

		// The check comes before createConnection, so an unsupported pairing such as VIEW with
		// WRITE fails without opening a connection.
		if (!type.supports(method)) {
			throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持（%s）测试方法。", "MetaSchemaAccessor_2", "isc-iscb-platform-core"), method));
		}

		// The connection is passed on to the Type method and is not closed in this method.
		ConnectionWrapper cn = createConnection(meta);

		switch (method) {
		case READ:
			return type.read(cn, meta, params, proxy_user);
		case WRITE:
			return type.write(cn, meta, params, proxy_user);
		case EXECUTE:
			return type.execute(cn, meta, params, proxy_user);
		// Only reached if a constant is added to Method without a matching case here.
		default:
			throw new UnsupportedOperationException(method.name());
		}
	}

	private static ConnectionWrapper createConnection(DynamicObject meta) {
		// The push and the pop in finally stay paired, so the license flag is removed even when
		// loading the data source or getting the connection throws.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(meta));
		try {
			// The record's group_id is the id of an isc_data_source row, and that row's dblink_id
			// names the connection to open.
			DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(meta.getLong("group_id"), "isc_data_source");
			ConnectionWrapper cn = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"));
			return cn;
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	private enum Type {
		TABLE {
			boolean supports(Method method) {
				return Method.WRITE == method || Method.READ == method;
			}
		},
		VIEW {
			boolean supports(Method method) {
				return Method.READ == method;
			}
		},
		ENTITY {
			boolean supports(Method method) {
				return Method.WRITE == method || Method.READ == method;
			}
		},
		SERVICE {
			boolean supports(Method method) {
				// For SERVICE, WRITE and EXECUTE both end in the same service call with the same
				// arguments.
				return Method.EXECUTE == method || Method.WRITE == method;
			}

			protected Object execute(ConnectionWrapper cn, DynamicObject meta, Map<String, Object> data, String proxy_user) {
				return ServiceUtil.callService(cn, meta, data, proxy_user);
			}

			protected Object write(ConnectionWrapper cn, DynamicObject meta, Map<String, Object> data, String proxy_user) {
				return ServiceUtil.callService(cn, meta, data, proxy_user);
			}
		},
		QUERY {
			boolean supports(Method method) {
				return Method.EXECUTE == method || Method.READ == method;
			}

			protected Object execute(ConnectionWrapper cn, DynamicObject meta, Map<String, Object> data, String proxy_user) {
				return ServiceUtil.callService(cn, meta, data, proxy_user);
			}

			protected Object read(ConnectionWrapper cn, DynamicObject meta, Map<String, Object> data, String proxy_user) {
				return ServiceUtil.callService(cn, meta, data, proxy_user);
			}
		},
		STRUCT {
			boolean supports(Method method) {
				// STRUCT rejects every method, so run always throws for it before connecting.
				return false;
			}
		};

		abstract boolean supports(Method method);

		protected Object execute(ConnectionWrapper cn, DynamicObject meta, Map<String, Object> data, String proxy_user) {
			throw new UnsupportedOperationException(name() + ".execute");
		}

		protected Object write(ConnectionWrapper cn, DynamicObject meta, Map<String, Object> data, String proxy_user) {
			throw new UnsupportedOperationException(name() + ".write");
		}

		protected Object read(ConnectionWrapper cn, DynamicObject meta, Map<String, Object> data, String proxy_user) {
			throw new UnsupportedOperationException(name() + ".read");
		}
	}

}
