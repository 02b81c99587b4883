/*
 * Metadata for an external system API, built from an isc_apic_for_external_api record. A factory
 * registered with CacheableObjectManager in a static initializer lets lookups by id or number go
 * through that manager. Invoking narrows the input map to the declared inputs, opens a connection
 * to the data source's link, calls the named service, and narrows a map result to the declared
 * outputs. A license flag is pushed for the call and popped afterwards, and the elapsed time is
 * recorded as consumption whether the call succeeds or fails.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 外部系统API：调用数据源所在连接提供的服务（service）
 */
public class ExternalApiMeta extends IscApiMeta {
	private IscApiParam inputs;
	private IscApiParam outputs;

	static {
		// Runs at class load, which always comes before any static get call, so the factory is in
		// place for lookups.
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<ExternalApiMeta>() {
			@Override
			public String entityType() {
				return "isc_apic_for_external_api";
			}

			@Override
			public ExternalApiMeta create(DynamicObject cfg) {
				// A null record gives null rather than an object.
				return cfg == null ? null : new ExternalApiMeta(cfg);
			}

			@Override
			public Class<ExternalApiMeta> target() {
				return ExternalApiMeta.class;
			}
		});
	}

	private ExternalApiMeta(DynamicObject cfg) {
		super(cfg);
		// The input and output schemas are built once for each metadata object.
		inputs = IscApicUtil.getInputSchema(cfg);
		outputs = IscApicUtil.getOutputSchema(cfg);
	}

	public static ExternalApiMeta get(long id) {
		return CacheableObjectManager.get(ExternalApiMeta.class, id);
	}

	public static ExternalApiMeta getByNumber(String number) {
		return CacheableObjectManager.getByNumber(ExternalApiMeta.class, number);
	}

	/** API所属的数据源 */
	public Long getDataSourceId() {
		return getDynamicObject().getLong("group_id");
	}

	public String getService() {
		return getDynamicObject().getString("service");
	}

	@Override
	public IscApiParam getInputs() {
		return inputs;
	}

	@Override
	public IscApiParam getOutputs() {
		return outputs;
	}

	@Override
	public Object invoke(Map<String, Object> params) {
		DynamicObject cfg = getDynamicObject();
		// Taken before the try, so the finally can record elapsed time even when the data source
		// is missing.
		long start = System.currentTimeMillis();
		try {
			DataSource ds = DataSource.get(getDataSourceId());
			if (ds == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("外部系统API（%s）的数据源不存在。",
						"ExternalApiMeta_0", "isc-iscb-platform-core", new Object[0]), getNumber()));
			}
			// Narrowed before the license push, so a failure here leaves nothing to pop.
			Map<String, Object> args = inputs.narrow(params);
			ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(cfg));
			// Try-with-resources closes the connection first; the finally then pops the license
			// flag.
			try (ConnectionWrapper cn = ConnectionManager.getConnection(ds.getDbLink())) {
				Object result = cn.getFactory().callService(cn, getService(), args, null);
				// Results that are not maps, such as lists or scalars, are returned without
				// narrowing.
				return result instanceof Map ? outputs.narrow(result) : result;
			} finally {
				ConnectionManager.popResLicense();
			}
		} finally {
			// Runs on every path, including thrown exceptions.
			IscConsumeInfo.recordOnce(start, cfg, ResManager.loadKDString("【外部系统API】", "ExternalApiMeta_1",
					"isc-iscb-platform-core", new Object[0]));
		}
	}
}
