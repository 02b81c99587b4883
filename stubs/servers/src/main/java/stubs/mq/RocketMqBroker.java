package stubs.mq;

import java.io.File;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * 替身：代替外部的 RocketMQ 服务器。在本进程内启动仓库中 rocketmq-namesrv 的名字服务器和 rocketmq-broker 的一个 broker，
 * broker 注册到该名字服务器，地址为 127.0.0.1，主题在首次发送时自动创建。
 * 参数：名字服务器端口、broker 端口（另占其 -2 与 +1 端口）、数据目录。存储文件调小，以适合本机。
 */
public class RocketMqBroker {

	public static void main(String[] args) throws Exception {
		int namesrvPort = Integer.parseInt(args[0]);
		int brokerPort = Integer.parseInt(args[1]);
		String dir = new File(args[2]).getAbsolutePath();
		// 请求带上本版本号（如 NamesrvStartup、BrokerStartup 所设），名字服务器才按新格式读取 broker 注册的主题
		System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));

		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setRocketmqHome(dir);
		namesrvConfig.setKvConfigPath(dir + "/namesrv/kvConfig.json");
		namesrvConfig.setConfigStorePath(dir + "/namesrv/namesrv.properties");
		NettyServerConfig namesrvServer = new NettyServerConfig();
		namesrvServer.setListenPort(namesrvPort);
		NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvServer);
		if (!namesrv.initialize()) {
			throw new IllegalStateException("rocketmq name server failed to initialize");
		}
		namesrv.start();

		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setRocketmqHome(dir);
		brokerConfig.setNamesrvAddr("127.0.0.1:" + namesrvPort);
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setBrokerIP2("127.0.0.1");
		brokerConfig.setBrokerName("isc-broker");
		brokerConfig.setAutoCreateTopicEnable(true);
		NettyServerConfig brokerServer = new NettyServerConfig();
		brokerServer.setListenPort(brokerPort);
		MessageStoreConfig store = new MessageStoreConfig();
		store.setStorePathRootDir(dir + "/store");
		store.setStorePathCommitLog(dir + "/store/commitlog");
		store.setHaListenPort(brokerPort + 1);
		store.setMappedFileSizeCommitLog(16 * 1024 * 1024);
		store.setMappedFileSizeConsumeQueue(30000 * 20);
		store.setMaxHashSlotNum(10000);
		store.setMaxIndexNum(40000);
		BrokerController broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), store);
		if (!broker.initialize()) {
			throw new IllegalStateException("rocketmq broker failed to initialize");
		}
		broker.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			broker.shutdown();
			namesrv.shutdown();
		}));
	}
}
