/*
 * Classifies a connection group for licensing and decides, per connection type, whether a
 * connection needs a license and how many licenses one group may consume. getCategory picks
 * MQ_SERVER for message-queue connections and otherwise inspects the connection factory registered
 * for the type. GroupInfo calls isFree and maxLicenseBudgetCount when it assigns license states to
 * connections, and isMQ to separate system lookups from MQ lookups.
 */
package kd.isc.iscb.platform.core.license.n;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.ischub.job.EventLogCleaner;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.util.misc.StringUtil;

public enum GroupCategory {

	/**
	 * WebAPI连接的业务系统
	 */
	BIZ_WEBAPI {
		private final Log logger = LogFactory.getLog(EventLogCleaner.class);

		@Override
		public boolean isFree(String connectionType) {
			// SCM- types first ask the SCM service; if it answers no or fails, the fixed free list
			// still applies, so SCM-JD stays free even when the call errors.
			if (connectionType.startsWith("SCM-")) {
				return checkMalEcLicense(connectionType) || iscFreeLicense(connectionType);
			}
			return iscFreeLicense(connectionType);
		}

		private boolean iscFreeLicense(String connectionType) {
			return "CloudHub".equals(connectionType) || "SCM-JD".equals(connectionType)
					|| "SCM-SN".equals(connectionType) || "SCM-XY".equals(connectionType)
					|| "SCM-CG".equals(connectionType) || "SCM-DL".equals(connectionType)
					|| "TMS_KD100".equals(connectionType) || "TAXC-ZWY".equals(connectionType)
					|| "TAXC-GZTAX".equals(connectionType) || "SCM-JDPRO".equals(connectionType)
					|| "SCM-XFS".equals(connectionType);
		}

		private boolean checkMalEcLicense(String connectionType) {
			try {
				// Any exception is logged and treated as not licensed, which leaves the decision
				// to the fixed list.
				return (Boolean) DispatchServiceHelper.invokeBizService("scm", "mal", "MalLicenseCheckService",
						"checkMalEcLicense", new Object[]{connectionType});
			} catch (Exception e) {
				logger.warn("isc_get_malEcLicense_failed，连接类型【" + connectionType + "】，调用SCM获取许可微服务失败, 原因："
						+ StringUtil.getCascadeMessage(e), e);
				return false;
			}
		}

		@Override
		public int maxLicenseBudgetCount(GroupInfo group) {
			// Under the new license model a group may take a license for every paid connection;
			// otherwise one license covers the whole group.
			if (group.getAccount().getTenant().isNewLicense()) {
				return Integer.MAX_VALUE;
			} else {
				return 1;
			}
		}

		@Override
		public boolean isMQ() {
			return false;
		}
	},
	/**
	 * 连接工厂位于内置连接器包下的业务系统
	 * 注：如调整列表需调整getBizSystemCategory方法的逻辑
	 */
	BIZ_DEDICATED {

		@Override
		public boolean isFree(String connectionType) {
			return "self".equals(connectionType) || "DummyConnector".equals(connectionType) || "isc_hub".equals(connectionType)
					|| "KDB".equals(connectionType) || "CurrentDB".equals(connectionType);
		}

		@Override
		public int maxLicenseBudgetCount(GroupInfo group) {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isMQ() {
			return false;
		}
	},
	/**
	 * 其他类型业务系统
	 * 注：如调整列表需调整getBizSystemCategory方法的逻辑
	 */
	BIZ_OTHER {

		@Override
		public boolean isFree(String connectionType) {
			return false;
		}

		@Override
		public int maxLicenseBudgetCount(GroupInfo group) {
			if (group.getAccount().getTenant().isNewLicense()) {
				return Integer.MAX_VALUE;
			} else {
				return 1;
			}
		}

		@Override
		public boolean isMQ() {
			return false;
		}
	},
	/**
	 * MQ服务器
	 */
	MQ_SERVER {
		@Override
		public boolean isFree(String connectionType) {
			return "InternalRabbit".equals(connectionType);
		}

		@Override
		public int maxLicenseBudgetCount(GroupInfo group) {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isMQ() {
			return true;
		}
	};

	public abstract boolean isFree(String connectionType);

	public abstract int maxLicenseBudgetCount(GroupInfo group);

	public abstract boolean isMQ();

	public static GroupCategory getCategory(String connectionType, boolean isMQ, String account) {
		// The MQ flag takes precedence over the connection type, so an MQ server is never
		// classified as a business system.
		if (isMQ) {
			return MQ_SERVER;
		}
		return getBizSystemCategory(connectionType, account);
	}

	/**
	 * 业务系统类别
	 *
	 * @param connectionType 业务系统类型
	 * @param account 账套
	 * @return 业务系统类别
	 */
	private static GroupCategory getBizSystemCategory(String connectionType, String account) {
		ConnectionFactory factory = DatabaseType.find(connectionType, account);
		// Types with no factory found for the account fall back to BIZ_OTHER.
		if (factory == null) {
			return BIZ_OTHER;
		}
		String factoryPackage = factory.getClass().getPackage().getName();
		// This exact-class check must run before the package test: the WebAPI factory lives in
		// kd.isc.iscb.platform.core.connector.webapi, which starts with the connector package name
		// and would otherwise be classed BIZ_DEDICATED.
		if (factory.getClass() == WebApiConnectionFactory.class) {
			return BIZ_WEBAPI;
		}
		// Any other factory whose package begins with the built-in connector package, sub-packages
		// included, counts as dedicated; factories elsewhere end up BIZ_OTHER.
		if (factoryPackage.startsWith(ConnectionFactory.class.getPackage().getName())) {
			return BIZ_DEDICATED;
		}
		return BIZ_OTHER;
	}

}
