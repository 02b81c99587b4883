/*
 * Clears the whole CacheableObjectManager cache at the end of each operation transaction this
 * plug-in runs for, except while the current thread has marked an import as running.
 */
package kd.isc.iscb.platform.core.cache;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.isc.iscb.util.dt.D;

/**
 * ORM清缓存
 *
 */
public class CacheableObjectSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		if (!D.x(isImporting.get())) {
			CacheableObjectManager.clearCache();
		}
	}

	/**
	 * Thread-local, so an import marked on one thread does not stop clearing for operations on
	 * other threads.
	 */
	private static final ThreadLocal<Boolean> isImporting = new ThreadLocal<Boolean>();

	/**
	 * <pre>
	 * 导入时打开，避免频繁清理全量缓存，导入结束后（可以再任意点）调用endImporting清理缓存。
	 *
	 * 在一个临界区内调用beginImporting和endImporting两个函数：
	 * try
	 * {
	 *     CacheableObjectSaveOp.beginImporting();
	 *     ...导入过程，如加载excel，执行ORM操作；
	 * }
	 * finally
	 * {
	 *     CacheableObjectSaveOp.endImporting();
	 * }
	 *
	 * </pre>
	 */
	public static void beginImporting() {
		isImporting.set(true);
	}

	public static void endImporting() {
		// Stores false rather than removing the value, then clears once for everything saved
		// during the import.
		isImporting.set(false);
		CacheableObjectManager.clearCache();
	}
}
