/*
 * Writes a single-node KRaft config with replication factors of 1, formats storage with the fixed
 * cluster id, then runs Kafka on that file. A nonzero format result throws.
 */
package stubs.mq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import kafka.Kafka;
import kafka.tools.StorageTool;

/**
 * 替身：代替外部的 Kafka 服务器。在本进程内启动仓库中 kafka_2.13 的一个 KRaft 模式节点（broker 兼 controller）。
 * 参数：客户端端口、controller 端口、数据目录；只在 127.0.0.1 上监听。
 */
public class KafkaBroker {
	/** “isc-stub-servers”的 Base64，即 16 字节的 UUID */
	private static final String CLUSTER_ID = "aXNjLXN0dWItc2VydmVycw";

	public static void main(String[] args) throws Exception {
		String port = args[0];
		String controllerPort = args[1];
		File dir = new File(args[2]);
		dir.mkdirs();
		Properties p = new Properties();
		p.put("process.roles", "broker,controller");
		p.put("node.id", "1");
		p.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
		p.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort);
		p.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + port);
		p.put("controller.listener.names", "CONTROLLER");
		p.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
		p.put("log.dirs", new File(dir, "logs").getAbsolutePath());
		p.put("num.partitions", "1");
		p.put("offsets.topic.replication.factor", "1");
		p.put("offsets.topic.num.partitions", "1");
		p.put("transaction.state.log.replication.factor", "1");
		p.put("transaction.state.log.min.isr", "1");
		p.put("group.initial.rebalance.delay.ms", "0");
		File cfg = new File(dir, "server.properties");
		try (OutputStream out = new FileOutputStream(cfg)) {
			p.store(out, "KafkaBroker");
		}
		// 首次启动时格式化存储目录（已格式化则跳过）；集群 ID 固定，重启时与已有目录一致
		int rc = StorageTool.execute(new String[] { "format", "-t", CLUSTER_ID, "-c", cfg.getPath(),
				"--ignore-formatted" }, System.out);
		if (rc != 0) {
			throw new IllegalStateException("kafka storage format failed: " + rc);
		}
		Kafka.main(new String[] { cfg.getPath() });
	}
}
