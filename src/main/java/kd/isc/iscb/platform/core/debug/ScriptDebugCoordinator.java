/*
 * Connects the script runtime's debug hooks to the platform. It reports whether debugging is
 * enabled from ScriptDebugCache and turns each info call into a log entry. At a breakpoint it
 * publishes the breakpoint's details, blocks the script thread in ScriptDebugSignal until it is
 * resumed, then removes the breakpoint. Log entries share the common fields built by
 * getCommonLogInfo.
 */
package kd.isc.iscb.platform.core.debug;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.instance.Instance;
import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.Hash;
import kd.isc.iscb.util.script.feature.control.loop.Throw;

public class ScriptDebugCoordinator implements DebugCoordinator {
	@Override
	public boolean isDebuggerEnabled() {
		return ScriptDebugCache.isDebugEnabled();
	}

	@Override
	public boolean isLoggerEnabled() {
		return ScriptDebugCache.isLogsEnabled();
	}

	@Override
	public void info(DebuggableRuntime runtime, int line, Object value) {
		Map<String, Object> log = getCommonLogInfo(runtime, line);
		String data = Throw.toMessage(value);
		// Trimmed to 32000 characters to bound the size of an entry.
		log.put("data", StringUtil.trim(data, 32000));
		ScriptDebugCache.pushLog(log);
	}

	@Override
	public void handleBreakpoint(DebuggableRuntime runtime, int line, Set<Integer> breakpoints) {
		// The UUID links the cache entry, the ScriptDebugSignal registration and later resume or
		// expression requests.
		String id = UUID.randomUUID().toString();
		Map<String, Object> log = buildBreakpointInfo(id, runtime, breakpoints, line);
		ScriptDebugCache.attachBreakpoint(log);
		try {
			// Blocks this script thread until it is resumed or times out; finally removes the
			// cache entry even when a shut-down command throws.
			ScriptDebugSignal.handle(runtime, id, line);
		} finally {
			ScriptDebugCache.removeBreakpoint(id);
		}
	}

	private static Map<String, Object> buildBreakpointInfo(String id, DebuggableRuntime runtime,
			Set<Integer> breakpoints, int line) {
		Map<String, Object> log = getCommonLogInfo(runtime, line);
		log.put("id", id);
		log.put("lines", getLines(runtime.getResource()));
		List<Map<String, Object>> list = transform(breakpoints, line);
		log.put("breakpoints", list);
		return log;
	}

	static List<Map<String, Object>> transform(Collection<Integer> breakpoints, int line) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>(breakpoints.size());
		for (Integer i : breakpoints) {
			Map<String, Object> entry = new HashMap<String, Object>(4);
			entry.put("line", i);
			entry.put("is_current", line == i);
			list.add(entry);
		}
		return list;
	}

	private static Map<String, Object> getCommonLogInfo(DebuggableRuntime runtime, int line) {
		DebuggableResource res = runtime.getResource();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
		Map<String, Object> log = new HashMap<String, Object>(8);
		log.put("time", df.format(new Timestamp(System.currentTimeMillis())));
		log.put("thread", Thread.currentThread().getName());
		log.put("line", line);
		log.put("script_short", res.getLine(line));
		// Holds up to seven lines on each side of the current line, followed by this server's id
		// to show which node produced the entry.
		String script = getLines(res, line - 7, line + 7, line) + "\r\n\r\n\r\n// 节点：" + NetUtil.getServerId();
		log.put("script_long", script);
		log.put("program", getId());
		return log;
	}

	public static String getId() {
		// Built from the instance id and the current Thread's toString, so entries from the same
		// thread on the same instance share a program value.
		return Hash.md5(Instance.getInstanceId() + "\r\n" + Thread.currentThread());
	}

	private static List<String> getLines(DebuggableResource res) {
		int count = res.getLineCount();
		List<String> lines = new ArrayList<String>(count);
		for (int i = 1; i <= count; i++) {
			lines.add(res.getLine(i));
		}
		return lines;
	}

	private static String getLines(DebuggableResource res, int from, int to, int current) {
		StringBuilder s = new StringBuilder();
		int i = Math.max(1, from);
		int j = Math.min(res.getLineCount(), to);
		if (i > 1) {
			s.append("...");
		}
		for (; i <= j; i++) {
			if (s.length() > 0) {
				s.append("\r\n");
			}
			if (i == current) {
				s.append(">> ");
			}
			s.append(res.getLine(i));
		}
		if (j < res.getLineCount()) {
			s.append("\r\n");
			s.append("...");
		}
		return s.toString();
	}
}
