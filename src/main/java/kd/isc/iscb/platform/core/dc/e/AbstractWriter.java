/*
 * Base for target writers that can wrap all their writes in one transaction on the target
 * connection. prepare opens it lazily, commitTransaction ends it, rollback undoes it, and close
 * rolls back anything left uncommitted. The inTransaction flag makes each step do nothing when no
 * transaction is open.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.io.ObjectWriter;

/**
 * 数据复制的目标写入器基类。
 * <br>“单事务”模式（isRollbackOnError）下，首次写入前在目标连接上开启事务，commit 时提交，rollback 时回滚。
 */
public abstract class AbstractWriter implements ObjectWriter<Map<String, Object>> {

	protected final DataCopyConsumer param;
	private boolean inTransaction;

	protected AbstractWriter(DataCopyConsumer param) {
		this.param = param;
	}

	/**
	 * 写入前的准备：单事务模式下开启目标连接的事务
	 */
	protected synchronized void prepare() {
		// Repeat calls do nothing once a transaction is open, and nothing happens unless the
		// consumer asks for rollback on error.
		if (inTransaction || !param.isRollbackOnError()) {
			return;
		}
		ConnectionWrapper cn = param.getTargetConnection();
		// Connections without transaction support stay in autocommit, and rollback then returns
		// false.
		if (cn.supportsTransaction()) {
			cn.setAutoCommit(false);
			inTransaction = true;
		}
	}

	/**
	 * 提交已开启的事务
	 */
	protected synchronized void commitTransaction() {
		if (inTransaction) {
			ConnectionWrapper cn = param.getTargetConnection();
			cn.commit();
			cn.setAutoCommit(true);
			inTransaction = false;
		}
	}

	/**
	 * 回滚已开启的事务；没有事务时返回 false，表示已写出的数据无法撤销
	 */
	@Override
	public synchronized boolean rollback(Throwable error) {
		if (!inTransaction) {
			return false;
		}
		ConnectionWrapper cn = param.getTargetConnection();
		try {
			cn.rollback();
		} finally {
			// Autocommit and the flag are reset even if the rollback itself throws.
			cn.setAutoCommit(true);
			inTransaction = false;
		}
		return true;
	}

	/**
	 * 关闭时的清理工作，子类按需覆盖
	 */
	protected void innerClose() {
	}

	@Override
	public final void close() {
		try {
			innerClose();
		} finally {
			if (inTransaction) {
				// A subclass must call commitTransaction before close, or the open transaction's
				// writes are discarded here.
				rollback(null);
			}
		}
	}
}
