/*
 * Wraps TraceManager so business operations are recorded as rows of a trace tree. Entry points for
 * callers and MQ messages only push an in-memory TraceItem. run pushes a Node, inserts its row
 * with state R before the task, and afterwards writes the end time, state S or F, and the message.
 * A node's parent row is the nearest saved ancestor Node, so in-memory-only items do not appear in
 * the tree.
 */
package kd.isc.iscb.platform.core.trace;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceManager;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 业务调用追溯：外部调用开始一条调用链，调用链上的每个业务操作（后台任务、服务流程、数据集成等）
 * 作为一个节点记入业务追溯树（t_iscb_biz_trace_tree），记录其上级节点、起止时间与结果。
 * 调用链关闭追溯后，其下的操作照常执行但不再记录。
 */
public class TraceStack {
	private static final Log log = LogFactory.getLog(TraceStack.class);

	public static TraceItem current() {
		return TraceManager.current();
	}

	/** 在给定的跟踪项下执行（如任务在提交时的调用链下执行） */
	public static Object trace(TraceItem current, TraceTask task) {
		return TraceManager.trace(current, task);
	}

	/** 外部调用进入集成云 */
	public static Object trace(Caller caller, TraceTask task) {
		return TraceManager.trace(new TraceItem(caller.name(), caller.label(), null, current()), task);
	}

	/** 消息队列的消息进入集成云 */
	public static Object traceMQ(String title, TraceTask task) {
		return TraceManager.trace(new TraceItem("MQ", title, null, current()), task);
	}

	/** 执行对象上的业务操作，以对象的编码为标题 */
	public static Object run(TraceType type, DynamicObject obj, TraceTask task) {
		return run(type, obj.getString("number"), obj.getPkValue(), task);
	}

	/** 执行业务操作，并记入业务追溯树 */
	public static Object run(TraceType type, String title, Object id, TraceTask task) {
		Node node = new Node(type.name(), title, id, current());
		// A node with tracing off is still pushed so the task runs under it, but without a row its
		// finish does nothing.
		if (!node.isDisableTrace()) {
			node.save();
		}
		try {
			Object result = TraceManager.trace(node, task);
			node.finish(null);
			return result;
		} catch (RuntimeException | Error e) {
			node.finish(e);
			throw e;
		}
	}

	private static final class Node extends TraceItem {
		private long rowId;

		private Node(String type, String title, Object id, TraceItem parent) {
			super(type, title, id, parent);
		}

		/**
		 * Walks up past non-Node items and unsaved Nodes; 0 means the node is a root in the table.
		 */
		private long parentRowId() {
			for (TraceItem p = getParent(); p != null; p = p.getParent()) {
				if (p instanceof Node && ((Node) p).rowId != 0) {
					return ((Node) p).rowId;
				}
			}
			return 0;
		}

		private void save() {
			long id = IDService.get().genLongId();
			String sql = "INSERT INTO t_iscb_biz_trace_tree (fid, fparent_id, ftype, fnumber, fref_id, fstart_time, fstate, fhost)"
					+ " VALUES (?, ?, ?, ?, ?, ?, 'R', ?)";
			// The title is cut to 100 characters and the host to 75; rowId is set only when the
			// insert succeeded.
			if (execute(sql, Arrays.<Object> asList(id, parentRowId(), getType(), StringUtil.trim(getTitle(), 100), D.l(getId()),
					new Timestamp(getStartTime()), StringUtil.trim(NetUtil.getServerId(), 75)),
					Arrays.asList(Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.TIMESTAMP, Types.VARCHAR))) {
				rowId = id;
			}
		}

		private void finish(Throwable error) {
			// Zero means save was skipped or failed, so there is no row to update.
			if (rowId == 0) {
				return;
			}
			String sql = "UPDATE t_iscb_biz_trace_tree SET fend_time=?, fstate=?, fmessage=? WHERE fid=?";
			// State is S on success, or F on failure with the cascade message trimmed to 255.
			execute(sql, Arrays.<Object> asList(new Timestamp(System.currentTimeMillis()), error == null ? "S" : "F",
					StringUtil.trim(StringUtil.getCascadeMessage(error), 255), rowId),
					Arrays.asList(Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
		}
	}

	/** 追溯记录失败不影响业务操作 */
	private static boolean execute(String sql, List<Object> params, List<Integer> types) {
		try {
			// Each statement takes and closes its own connection, so a failed write only logs a
			// warning and returns false.
			Connection cn = TX.getConnection("ISCB", false);
			try {
				DbUtil.executeUpdate(cn, sql, params, types);
				return true;
			} finally {
				DbUtil.close(cn, true);
			}
		} catch (Throwable e) {
			log.warn("isc_biz_trace_failed", e);
			return false;
		}
	}
}
