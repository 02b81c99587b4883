/*
 * Keeps idle OLAP connections for one configuration and optional cube, handing them out through
 * OlapConnectionProxy and taking them back through recycle. Idle connections sit in a list in the
 * order they were returned, each paired with its return time. getConnection takes from the head
 * and probes each connection, closing failures, and opens a fresh connection when none passes. A
 * self-rescheduling task closes connections idle for more than a minute. The list is guarded by
 * the pool's own monitor, which the synchronized methods and the task share.
 */
package kd.isc.iscb.platform.core.connector.olap;

import java.util.LinkedList;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.misc.Pair;

public class OlapConnectionPool implements OlapConstant {
	private String cubeName;
	private DynamicObject cfg;
	private LinkedList<Pair<OlapConnection, Long>> notUsedConnections;// 保存OlapConnection与加入到连接池的时间

	public OlapConnectionPool(DynamicObject cfg, String cubeName) {
		this.cubeName = cubeName;
		this.cfg = cfg;
		notUsedConnections = new LinkedList<Pair<OlapConnection, Long>>();
	}

	public OlapConnectionProxy getConnection() {
		Pair<OlapConnection, Long> pair;
		// Each dead connection is closed and dropped, so the loop ends when a live one is found or
		// the list is empty. Probing happens outside the lock.
		while ((pair = getPooledConnection()) != null) {
			OlapConnection cn = pair.getA();
			if (connectionValid(cn)) {
				return new OlapConnectionProxy(cn, this);
			}
		}
		OlapConnection cn = openConnection();
		return new OlapConnectionProxy(cn, this);

	}

	private boolean connectionValid(OlapConnection cn) {
		boolean valid = true;
		try {
			testConnection(cn);
		} catch (Exception e) {
			valid = false;
			if (!cn.isClosed()) {
				cn.close();
			}
		}
		return valid;
	}

	private void testConnection(OlapConnection cn) {
		PropertyBag propertyBag = new PropertyBag();
		propertyBag.set("path", "");
		propertyBag.set("children", "false");
		// This is a cheap metadata call; any exception it throws marks the connection as unusable.
		FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getMetadataNames", propertyBag);
		OlapCommand cmd = new OlapCommand(cn, functionCommandInfo);
		cmd.executeFunction();
	}

	private OlapConnection openConnection() {
		OlapContext olapContext = new OlapContext(cfg);
		String remoteURL = olapContext.getRemoteURL();

		OlapConnectionStringBuilder cnStr = new OlapConnectionStringBuilder();
		cnStr.setProvider(olapContext.getProvider());
		cnStr.setDataSource(remoteURL);
		// Without a cube name the connection string carries no initial catalog.
		if (cubeName != null) {
			cnStr.setInitialCatalog(cubeName);
		}
		OlapConnection cn = new OlapConnection(cnStr.toString());
		cn.setUserName(olapContext.getUser());
		cn.setPassword(olapContext.getPwd());
		cn.Open();
		return cn;
	}

	private synchronized Pair<OlapConnection, Long> getPooledConnection() {
		if (notUsedConnections.isEmpty()) {
			return null;
		}
		return notUsedConnections.removeFirst();
	}

	public Task getCloseCnTask() {
		return new CloseTimeoutCnTask();
	}

	public class CloseTimeoutCnTask implements Task {
		private String id = UUID.randomUUID().toString();

		@Override
		public String getId() {
			return id;
		}

		@Override
		public void run() {
			try {
				while (true) {
					OlapConnection cn = takeTimeoutConnection();
					if (cn == null) {
						break;
					}
					if (!cn.isClosed()) {
						cn.close();
					}
				}
			} finally {
				// Resubmitting in finally keeps the sweep running even if closing a connection
				// throws.
				ScheduleManager.submit(this, 30);
			}
		}

		// 取出空闲超过一分钟的连接
		private OlapConnection takeTimeoutConnection() {
			synchronized (OlapConnectionPool.this) {
				if (notUsedConnections.isEmpty())
					return null;
				Pair<OlapConnection, Long> p = notUsedConnections.getFirst();
				// Because recycle appends to the tail, the head is the oldest entry, so the sweep
				// stops at the first one that has not expired. For example, a connection returned
				// at time 0 is taken once 60001 ms have passed.
				if (System.currentTimeMillis() - p.getValue() > 1 * 60 * 1000) {
					return notUsedConnections.removeFirst().getKey();
				}
				return null;
			}
		}
	}

	public synchronized void recycle(OlapConnection connection) {
		if (connection == null) {
			throw new IllegalArgumentException(ResManager.loadKDString("回收的连接为空", "OlapConnectionPool_0", "isc-iscb-platform-core",
					new Object[0]));
		}
		Pair<OlapConnection, Long> pair = new Pair<>(connection, System.currentTimeMillis());
		notUsedConnections.addLast(pair);
	}

}
