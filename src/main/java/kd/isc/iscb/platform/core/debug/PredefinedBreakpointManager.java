/*
 * Holds script breakpoints by resource id in a static map shared by the whole JVM and attaches
 * them to resources on request. Loading the class installs an instance as BreakpointManager.REF
 * and starts a self-rescheduling task that empties the map once no debugger is counted. Register
 * and clear act locally and then broadcast the same change to other nodes, which call the public
 * static mq methods by name, so those names and signatures must stay as they are. isEmpty lets
 * attachBreakpoints skip the map lookup when nothing is registered.
 */
package kd.isc.iscb.platform.core.debug;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.script.BreakpointManager;

public class PredefinedBreakpointManager implements BreakpointManager {
    private static final ConcurrentHashMap<String, List<Integer>> breakpoints = new ConcurrentHashMap<>(1024);
    /**
     * Volatile so that a flag written by broadcasts or by the daemon task is seen by threads
     * attaching breakpoints.
     */
    private static volatile boolean isEmpty = true;

    static {
        //将本实现设为当前的断点管理器
        BreakpointManager.REF.set(new PredefinedBreakpointManager());
        //定期检测调试器的数量，若为零则将isEmpty置为true并清空断点集合breakpoints
        ScheduleManager.submit(new DaemonTask() {
            private final String id = UUID.randomUUID().toString();

            @Override
            public String getId() {
                return id;
            }

            @Override
            public void run() {
                try {
                    if (ScriptDebugCache.getDebuggerCount() == 0) {
                        isEmpty = true;
                        breakpoints.clear();
                    }
                } finally {
                    // Rescheduling in finally keeps the check running even if reading the debugger
                    // count throws.
                    ScheduleManager.submit(this, 10);//这里为本类实例，不是PredefinedBreakpointManager.this
                }
            }
        }, 10);
    }

    /**
     * 为资源附加断点
     */
    public void attachBreakpoints(DebuggableResource resource) {
        String id = resource.getResourceId();
        if (id == null) {
            return;
        }

        if (isEmpty) {
            return;
        }

        // 为资源附加断点行号
        List<Integer> list = breakpoints.get(id);
        if (list != null) {
            for (Integer line : list) {
                resource.attachBreakpoint(line);
            }
        }

    }

    /**
     * 注册断点
     */
    public static void registerBreakpoints(Map<String, List<Integer>> breakpoints) {
        String accountId = RequestContext.get().getAccountId();
        for (String resId : breakpoints.keySet()) {
            // 确保资源ID以当前账套ID为后缀
            if (!resId.endsWith(accountId)) {
                // Every key is checked before anything is stored, so one bad id rejects the whole
                // map on this node and nothing is broadcast.
                throw new IllegalArgumentException(ResManager.loadKDString("资源ID必须以当前账套ID为后缀。", "PredefinedBreakpointManager_0", "isc-iscb-platform-core", new Object[0]));
            }
        }
        //注册断点
        mqRegisterBreakpoints(breakpoints);
        //广播消息，让其他节点同样注册这些断点
        BroadcastService.broadcastMessageWithApp("iscb", PredefinedBreakpointManager.class.getName(), "mqRegisterBreakpoints", new Object[]{breakpoints});
    }

    public static void mqRegisterBreakpoints(Map<String, List<Integer>> breakpoints) {
        // putAll replaces the line list of an id already present rather than merging the lines.
        PredefinedBreakpointManager.breakpoints.putAll(breakpoints);
        isEmpty = false;
    }

    /**
     * 清除断点
     */
    public static void clearBreakpoints() {
        String accountId = RequestContext.get().getAccountId();
        mqClearBreakpoints(accountId);
        BroadcastService.broadcastMessageWithApp("iscb", PredefinedBreakpointManager.class.getName(), "mqClearBreakpoints", new Object[]{accountId});
    }

    public static void mqClearBreakpoints(String accountId) {
        // 移除当前容器中所有以指定账套ID结束的资源ID
        for (String key : breakpoints.keySet().toArray(new String[0])) {
            if (key != null && key.endsWith(accountId)) {
                breakpoints.remove(key);
            }
        }
        // Recomputed rather than set to true, since ids of other accounts may remain.
        isEmpty = breakpoints.isEmpty();
    }
}
