package kd.isc.iscb.platform.core.connector;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.factory.FactoryManager;

/**
 * Resolves connection factories by type through FactoryManager, and makes sure each resolved
 * object implements ConnectionFactory.
 */
public final class DatabaseType {

    /**
	 * <pre>
	 * 获取数据库连接类型的ConnectionFactory
	 * 这个方法使用FactoryManager.get
	 * </pre>
	 *
	 * @param type 类型
	 * @return 连接类型对应的ConnectionFactory实例
	 */
	public static ConnectionFactory get(String type) {
		Object factory = FactoryManager.get(type);
		return check(type, factory);
	}

	/**
	 * <pre>
	 * 根据类型和当前账套获取数据库连接的ConnectionFactory
	 * 这个方法使用的是FactoryManager.find
	 * </pre>
	 *
	 * @param type 类型
	 * @return 数据库连接类型对应的ConnectionFactory实例, 可能为null
	 */
	public static ConnectionFactory find(String type) {
		String account = RequestContext.get().getAccountId();
		return find(type, account);
	}

	/**
	 * <pre>
	 * 根据类型和账套获取数据库连接的ConnectionFactory
	 * 这个方法使用的是FactoryManager.find
	 * </pre>
	 *
	 * @param type 类型
	 * @param account 账套
	 * @return 数据库连接类型对应的ConnectionFactory实例, 可能为null
	 */
	public static ConnectionFactory find(String type, String account) {
		Object factory = FactoryManager.find(type, account);
		// find reports an unknown type as null. It does not throw.
		if (factory == null) {
			return null;
		}
		return check(type, factory);
	}

	private static ConnectionFactory check(String type, Object factory) {
		// An object registered under a type that does not implement ConnectionFactory is rejected
		// with an IllegalArgumentException. The message names both the type and the class.
		if (factory instanceof ConnectionFactory) {
			return (ConnectionFactory) factory;
		} else {
			String text = String.format(ResManager.loadKDString("类型（%1$s）关联的工厂类（%2$s）没有实现接口（ConnectionFactory）！", "DatabaseType_3", "isc-iscb-platform-core", new Object[0]), type, factory.getClass().getName());
			throw new IllegalArgumentException(text);
		}
	}

	/**
	 * <pre>
	 * 根据连接类型获取连接类型表单
	 * </pre>
	 *
	 * @param type 类型
	 * @return 窗体名称, 可能为null
	 */
	public static String getForm(String type) {
		return FactoryManager.getForm(type);
	}

	/**
	 * <pre>
	 * 清除FactoryManager中的环境缓存, 并广播通知其他节点
	 * </pre>
	 */
	public static void resetEnvironment() {
		// The local cache is cleared first. Other nodes then get the tenant and account through
		// resetEnvironmentForMQ.
		FactoryManager.resetEnvironment();

		RequestContext ctx = RequestContext.get();
		BroadcastService.broadcastMessageWithApp("iscb", FactoryManager.class.getName(), "resetEnvironmentForMQ", new String[] {ctx.getTenantId(), ctx.getAccountId()});
	}
}
