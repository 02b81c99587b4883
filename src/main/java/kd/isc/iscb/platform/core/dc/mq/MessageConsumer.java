/*
 * Attaches a MessageReceiver to its topic for each enabled subscriber in t_iscb_mq_subscriber
 * whose IP pattern matches this host. init covers all MQ servers, while attachListeners(long)
 * covers only the subscribers of one server. Both public entry points open an ISCB connection, log
 * and swallow any failure, and close the connection in finally. A failure for one subscriber is
 * logged on its own and does not stop the others.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.data.fsm.FSM;

public class MessageConsumer {
	private static Log logger = LogFactory.getLog(MessageConsumer.class);

	public static void init() {
		Connection cn = null;
		try {
			cn = TX.getConnection("ISCB", true, new String[0]);
			initAllListeners(cn);
		} catch (Throwable e) {
			logger.warn("MessageConsumer init failed.", e);
			return;
		} finally {
			DbUtil.close(cn, false);
		}
	}

	private static void initAllListeners(Connection cn) {
		String sql = "SELECT fid, fnumber, fsub_ip_perttern, fmq_server, fparse_script,  fparse_script_tag, fcharset, fmsg_digest, fcustom_config FROM t_iscb_mq_subscriber WHERE fenable='1'";
		attachListeners(cn, sql);
	}
	
	public static void attachListeners(long mqServer) {
		Connection cn = null;
		try {
			cn = TX.getConnection("ISCB", true, new String[0]);
			// mqServer is a long, so it is appended to the SQL as a plain number.
			String sql = "SELECT fid, fnumber, fsub_ip_perttern, fmq_server, fparse_script,  fparse_script_tag, fcharset, fmsg_digest, fcustom_config FROM t_iscb_mq_subscriber WHERE fenable='1' AND fmq_server=" + mqServer;
			attachListeners(cn, sql);
		} catch (Throwable e) {
			logger.warn("MessageConsumer init failed.", e);
			return;
		} finally {
			DbUtil.close(cn, false);
		}
	}
	
	private static void attachListeners(Connection cn, String sql) {
		List<DataRow> list = DbUtil.executeList(cn, sql, Collections.emptyList(), 
				Collections.emptyList());
		// The host's addresses are read once per query and reused for every subscriber row.
		List<String> ip_addresses = NetUtil.getIpAddresses();
		for (DataRow item : list) {
			String pattern = D.s(item.get("fsub_ip_perttern"));
			if (matches(pattern, ip_addresses)) {
				innerAttachListener(item);
			}
		}
	}

	private static void innerAttachListener(DataRow item) {
		try {
			String topic = D.s(item.get("fnumber"));
			long server = D.l(item.get("fmq_server"));
			long subscriber = D.l(item.get("fid"));
			Charset charset = Charset.forName(D.s(item.get("fcharset")));
			String parseScript = getParseScript(item);
			String msgDigestScript = D.s(item.get("fmsg_digest"));
			String customConfig = D.s(item.get("fcustom_config"));
			
			MessageQueueServer messageQueueServer = MessageQueueManager.get(server);
			MessageReceiver receiver = new MessageReceiver(topic, subscriber, messageQueueServer, server, charset, parseScript, msgDigestScript);
			// The same custom_config rule as publishing applies. When the server lacks the
			// overload, its default throws, and the catch below logs it.
			if (StringUtil.isEmpty(customConfig)) {
				messageQueueServer.attachListener(topic, receiver);
			} else {
				messageQueueServer.attachListener(topic, receiver, customConfig);
			}
		} catch (Throwable e) {
			logger.warn("MessageConsumer (" + item.get("fnumber") + ") init failed.", e);
		}
	}

	public static boolean matches(String pattern, List<String> ip_addresses) {
		if (pattern == null || ip_addresses.isEmpty()) {
			return true;
		}

		FSM fsm = new FSM();
		for (String s : pattern.split(",")) {
			fsm.add("^" + s + "$");
		}
		for (String ip : ip_addresses) {
			if (fsm.matches(ip)) {
				return true;
			}
		}

		return false;
	}

	private static String getParseScript(DataRow item) {
		// The tagged script takes precedence, and fparse_script is used only when D.s yields null
		// for fparse_script_tag.
		String parseScript = D.s(item.get("fparse_script_tag"));
		if (parseScript == null) {
			parseScript = D.s(item.get("fparse_script"));
		}
		return parseScript;
	}
}
