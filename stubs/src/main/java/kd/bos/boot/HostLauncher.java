package kd.bos.boot;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SchemaCreator;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.openapi.common.util.OpenApiRegistry;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）启动本插件并扮演宿主的角色：
 * 连接宿主库（ISC_DB_URL/ISC_DB_USER/ISC_DB_PASSWORD）并按实体定义建表，设置一个租户、账套、用户的请求上下文
 * （ISC_TENANT、ISC_ACCOUNT、ISC_USER_ID、ISC_USER_NAME），执行插件的 AppStarter，然后执行命令：
 * <pre>
 * task CLASS key=value ...      宿主调度执行该 AbstractTask，等它交给后台任务引擎的任务结束
 * api URL JSON                  宿主 OpenAPI 调用该 URL 注册的插件并打印结果
 * op ENTITY OPERATION ID ...    宿主对这些对象执行该操作及其操作插件
 * serve                         保持集成云运行时（后台任务、消息消费、定时器）直到进程被停止
 * </pre>
 */
public class HostLauncher {

    /** 宿主按此顺序执行本插件的 AppStarter。 */
    private static final String[] APP_STARTERS = {"kd.isc.base.mq.ISCMQStarter"};

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: task CLASS key=value ... | api URL JSON | op ENTITY OPERATION ID ... | serve");
            System.exit(2);
        }
        boot();
        String cmd = args[0];
        if ("task".equals(cmd)) {
            runTask(args[1], Arrays.copyOfRange(args, 2, args.length));
        } else if ("api".equals(cmd)) {
            Map<String, Object> data = args.length > 2 ? JSON.parseObject(args[2]) : new LinkedHashMap<String, Object>();
            System.out.println(JSON.toJSONString(OpenApiRegistry.invoke(args[1], data)));
        } else if ("op".equals(cmd)) {
            Object[] ids = new Object[args.length - 3];
            for (int i = 3; i < args.length; i++) {
                ids[i - 3] = args[i].matches("-?\\d+") ? (Object) Long.valueOf(args[i]) : args[i];
            }
            System.out.println(JSON.toJSONString(OperationServiceHelper.executeOperate(args[2], args[1], ids)));
        } else if ("serve".equals(cmd)) {
            Thread.currentThread().join();
        } else {
            System.err.println("unknown command: " + cmd);
            System.exit(2);
        }
        System.exit(0);
    }

    private static boolean booted;

    /** 启动一次：建表、设置请求上下文、执行 AppStarter；再次调用只恢复当前线程的请求上下文。 */
    public static synchronized void boot() throws Exception {
        if (booted) {
            RequestContext.set(context.copy());
            return;
        }
        SchemaCreator.createAll();
        // MC 许可服务器（license/n/MCLicenseUtil）：未设置时指向本机的替身 stubs.mc.McLicenseServer
        System.setProperty("mc.server.url", setting("mc.server.url", "http://127.0.0.1:" + setting("ISC_MC_PORT", "18094")));
        RequestContext rc = RequestContext.create(true);
        rc.setTenantId(setting("ISC_TENANT", "isc"));
        rc.setTenantCode(rc.getTenantId());
        rc.setAccountId(setting("ISC_ACCOUNT", "1"));
        rc.setUserId(setting("ISC_USER_ID", "1"));
        rc.setUserName(setting("ISC_USER_NAME", "administrator"));
        ensureUser(Long.parseLong(rc.getUserId()), rc.getUserName());
        context = rc.copy();
        for (String starter : APP_STARTERS) {
            ((AppStarter) Class.forName(starter).newInstance()).start();
        }
        booted = true;
    }

    private static RequestContext context;

    /** 宿主的用户表里有当前用户（新库时建一行） */
    private static void ensureUser(long userId, String name) {
        if (!QueryServiceHelper.exists("bos_user", new QFilter[] { new QFilter("id", "=", userId) })) {
            DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", userId);
            user.set("number", name);
            user.set("name", name);
            SaveServiceHelper.save(new DynamicObject[] { user });
        }
    }

    /** 宿主调度以 JSON 值传参：以 [ 或 { 开头的值按 JSON 解析后传入。执行后等本次交给后台任务引擎的任务结束。 */
    static void runTask(String className, String[] params) throws Exception {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (String p : params) {
            int i = p.indexOf('=');
            String v = p.substring(i + 1);
            map.put(p.substring(0, i), v.startsWith("[") || v.startsWith("{") ? JSON.parse(v) : v);
        }
        AbstractTask task = (AbstractTask) Class.forName(className).newInstance();
        Timestamp start = new Timestamp(System.currentTimeMillis() - 1000);
        task.execute(RequestContext.get(), map);
        awaitJobs(start);
        System.out.println("task " + className + " done");
    }

    /** 宿主的调度在常驻的服务器里执行任务：这里等本进程自 start 起建的后台任务不再有就绪或执行中的，再打印失败任务的错误。 */
    private static void awaitJobs(Timestamp start) throws InterruptedException {
        DBRoute route = DBRoute.of("ISCB");
        for (int idle = 0; idle < 2; ) {
            Thread.sleep(500);
            Object[] params = { start, new Timestamp(System.currentTimeMillis()) };
            boolean busy = DB.query(route, "SELECT 1 FROM t_isc_job_inst WHERE fcreated_time>=? AND (fstate IN ('READY','RUNNING')"
                    + " OR fstate='CREATED' AND fscheduled_time<=?)", params, ResultSet::next);
            idle = busy ? 0 : idle + 1;
        }
        DB.query(route, "SELECT ftitle, fremark FROM t_isc_job_inst WHERE fcreated_time>=? AND fstate='FAILED'", new Object[] { start }, rs -> {
            while (rs.next()) {
                System.err.println("job " + rs.getString(1) + " failed: " + rs.getString(2));
            }
            return null;
        });
    }

    /** 设置：系统属性优先，其次环境变量，最后默认值。 */
    public static String setting(String name, String def) {
        String v = System.getProperty(name);
        if (v == null) {
            v = System.getenv(name);
        }
        return v == null ? def : v;
    }
}
