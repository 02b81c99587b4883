/*
 * Static helpers for connection configuration objects. The first group guards against using a
 * configuration stamped under another account: setCurrentAccount writes the current account into
 * the model before an operation, and checkAccountId compares the stored account later, filling it
 * in by direct SQL when it is missing. The second group runs named platform operations (save,
 * enable, delete and so on) and passes each result to CommonUtil.check. getThirdLoginInfo derives
 * a password from the configuration, account, tenant and user, then creates or refreshes the
 * linked open_3rdapps record with that password encrypted, so the returned map and the stored app
 * agree.
 */
package kd.isc.iscb.platform.core.connector;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.EncryptUtils;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.NetUtil;

public class ConnectorUtil {

    /**
     * Property name that holds the account a configuration was saved under; both checkAccountId
     * and setCurrentAccount do nothing for entity types that lack this property.
     */
    public static final String CURRENT_ACCOUNT = "current_account";

    private static final String FIELD_SECRET = "password";

    private static final Log log = LogFactory.getLog(ConnectorUtil.class);

    private static final String OPEN_3RDAPPS_STR = "open_3rdapps";

    private static final String NUMBER_STR = "number";

    /**
     * 校验连接配置是否在当前账套中设置
     */
    public static void checkAccountId(DynamicObject cfg) {
        // A configuration with no server address points at this system itself, so it is valid in
        // any account and skips the check.
        if (isThisSystem(cfg)) {
            return;
        }
        if (cfg.getDataEntityType().getProperties().get(CURRENT_ACCOUNT) == null) {
            return;
        }
        String account0 = D.s(cfg.get(CURRENT_ACCOUNT));
        // A configuration that was never stamped is adopted by the current account instead of
        // being rejected.
        if (account0 == null) {// current_account值为空，通过sql语句补充
            updateAccountId(cfg);
        } else if (!account0.equalsIgnoreCase(currentAccount())) {
            String message = String.format(
                    ResManager.loadKDString("%1$s（%2$s）不是在当前环境设置的，可能是因为账套备份恢复时没有进行数据脱敏，为避免发生测试环境数据被同步到生产环境的事故，请仔细检查并重新设置。",
                            "ConnectorUtil_2", "isc-iscb-platform-core", new Object[0]),
                    cfg.get("name"), cfg.get("number"));
            throw new IscBizException(message);
        }
    }

    public static void setCurrentAccount(BeforeDoOperationEventArgs args, IDataModel model) {
        // A cancelled operation leaves the model untouched.
        if (args.isCancel()) {
            return;
        }
        if (model.getDataEntityType().getProperties().get(CURRENT_ACCOUNT) == null) {
            return;
        }
        // Stamping here is what lets a later checkAccountId pass in this same account.
        model.setValue(CURRENT_ACCOUNT, currentAccount());
    }

    private static String currentAccount() {
        return RequestContext.get().getAccountId();
    }

    /**
     * 未配置服务器地址时视为本系统
     */
    private static boolean isThisSystem(DynamicObject cfg) {
        if (D.s(cfg.get("server_ip")) != null) {
            return false;
        }
        // bootstrap_servers is read only when the entity type declares it, so entity types without
        // it are judged by server_ip alone.
        if (cfg.getDataEntityType().getProperties().get("bootstrap_servers") != null
                && D.s(cfg.get("bootstrap_servers")) != null) {
            return false;
        }
        return true;
    }

    /**
     * Writes the account straight to the entity's table instead of running a save operation, then
     * mirrors the value on the in-memory object so the rest of the caller's work sees it.
     */
    private static void updateAccountId(DynamicObject cfg) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // The table name comes from the entity type's alias, and the table is expected to have
            // fcurrent_account_id and fid columns.
            String sql = "UPDATE " + getTableName(cfg) + " SET fcurrent_account_id = ? WHERE fid = ? ";
            String account = currentAccount();
            Object id = cfg.get("id");
            DbUtil.executeUpdate(cn, sql, D.asList(account, id),
                    D.asList(Types.VARCHAR, Types.BIGINT));
            cfg.set(CURRENT_ACCOUNT, account);
        } finally {
            // Runs in finally, so the connection is closed even when the update throws.
            DbUtil.close(cn, true);
        }
    }

    private static String getTableName(DynamicObject cfg) {
        return cfg.getDataEntityType().getAlias();
    }

    /**
     * Null is ignored, and a failure during close is only logged as a warning, so cleanup never
     * replaces an exception already in flight.
     */
    public static void close(AutoCloseable res) {
        if (res != null) {
            try {
                res.close();
            } catch (Throwable t) {
                log.warn("kd.isc.iscb.platform.core.connector.ConnectorUtil.close(AutoCloseable)", t);
            }
        }
    }

    public static String getIscHub(DynamicObject cfg) {
        return getIscHub(cfg.getPkValue());
    }

    /**
     * Hub id is the upper-case MD5 of "id;account;tenant"; for example id 100, account a1 and
     * tenant t1 hash the text "100;a1;t1", so one configuration yields different hubs in different
     * accounts or tenants.
     */
    public static String getIscHub(Object cfgId) {
        RequestContext ctx = RequestContext.get();
        String s = cfgId + ";" + ctx.getAccountId() + ";" + ctx.getTenantId();
        return Hash.md5(s).toUpperCase();
    }

    /**
     * 保存对象
     *
     */
    public static void save(DynamicObject obj) {
        doAction(obj, "save");
    }

    /**
     * 禁用对象
     *
     */
    public static void disable(DynamicObject obj) {
        doAction(obj, "disable");
    }

    /**
     * 启用对象
     *
     */
    public static void enable(DynamicObject obj) {
        doAction(obj, "enable");
    }

    /**
     * 发布对象
     *
     */
    public static void release(DynamicObject obj) {
        doAction(obj, "release");
    }

    /**
     * The operation runs on the entity named by the object's own type, with default options.
     */
    public static OperationResult doAction(DynamicObject obj, String action) {
        String type = obj.getDataEntityType().getName();
        OperationResult result = OperationServiceHelper.executeOperate(action, type, new DynamicObject[] {obj},
                OperateOption.create());
        CommonUtil.check(result);
        return result;
    }

    public static void delete(String entity, Object id) {
        OperationResult result = OperationServiceHelper.executeOperate("delete", entity, new Object[] {id}, OperateOption.create());
        CommonUtil.check(result);
    }

    /**
     * <pre>批量操作单据</pre>
     *
     */
    public static OperationResult doBatchAction(DynamicObject[] list, String action) {
        // An empty array returns null without calling the service; every object is sent under the
        // entity type of the first one.
        if (list.length == 0) {
            return null;
        }
        String entity = list[0].getDataEntityType().getName();
        OperationResult result = OperationServiceHelper.executeOperate(action, entity,
                list, OperateOption.create());
        CommonUtil.check(result);
        return result;
    }

    public static void delete(String entity, int top, QFilter... filters) {
        // Requests above 1000 rows are rejected, and a negative top is raised to 0 before being
        // used as the query limit.
        if (top > 1000) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("最多一次删除1000行数据!", "ConnectorUtil_1", "isc-iscb-platform-core", new Object[0]));
        }
        int batch = Math.max(0, top);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters, null, batch);
        // The delete operation runs only when the query found keys.
        if (!CollectionUtils.isEmpty(ids)) {
            OperationResult result = OperationServiceHelper.executeOperate("delete", entity, ids.toArray(), OperateOption.create());
            CommonUtil.check(result);
        }
    }

    /**
     * The username must be present. The password is generated first and then written to the
     * third-party app, so the appSecuret value returned here matches what the app now stores.
     */
    public static Map<String, String> getThirdLoginInfo(DynamicObject cfg, DynamicObject user) {
        String username = D.s(user.getString("username"));
        if (username == null) {
            throw new IscBizException(
                    String.format(ResManager.loadKDString("编码是(%s)的用户名为空值，不允许设置代理用户。",
                            "ConnectorUtil_3", "isc-iscb-platform-core", new Object[0]), user.getString("number")));
        }
        String password = generatePassword(cfg.getPkValue(), user);
        RequestContext ctx = RequestContext.get();
        DynamicObject app = getThirdApp(cfg, ctx, password);

        Map<String, String> info = new HashMap<String, String>(16);
        info.put("appId", app.getString("number"));
        info.put("appSecuret", password);
        info.put("tenantid", ctx.getTenantId());
        info.put("accountId", ctx.getAccountId());
        info.put("clusterName", Instance.getClusterName());
        info.put("user", username);
        info.put("usertype", "UserName");
        info.put("language", "zh_CN");
        info.put("connection_id", cfg.getPkValue().toString());
        info.put("connection_number", cfg.getString("number"));
        info.put("isc_hub", ConnectorUtil.getIscHub(cfg));
        info.put("isc_local_ip", NetUtil.getLocalAddress());
        info.put("accountName", AccountUtils.getAccountById(ctx.getAccountId()).getAccountName());
        info.put("userId", D.s(user.getPkValue()));
        info.put("user_pwd", D.s(user.get("password")));
        // When the tenant does not allow password-free login, the configuration's attr_e1 value is
        // sent as the password together with logintype 2.
        if (passwordRequired()) {
            info.put("password",cfg.getString("attr_e1"));
            info.put("logintype", "2");
        }
        return info;
    }

    /**
     * True only when the tenant property equals "false", ignoring case; a missing or any other
     * value gives false.
     */
    public static boolean passwordRequired() {
        String tenantId = RequestContext.get().getTenantId();
        String s = SystemPropertyUtils.getProptyByTenant("login_api_is_support_non_password", tenantId);
        return "false".equalsIgnoreCase(s);
    }

    /**
     * Deterministic: the hex form of Hash.mur64 over the UTF-8 bytes of
     * "id;account;tenant;userId;userPassword". The same inputs always give the same result, and
     * changing the user's password changes it.
     */
    public static String generatePassword(Object id, DynamicObject user) {
        RequestContext ctx = RequestContext.get();
        String key = id + ";" + ctx.getAccountId() + ";" + ctx.getTenantId() + ";" + user.getPkValue()
        + ";" + user.get("password");
        return Long.toHexString(Hash.mur64(key.getBytes(StandardCharsets.UTF_8)));
    }

    private static DynamicObject getThirdApp(DynamicObject cfg, RequestContext ctx, String password) {
        String number = getThirdAppNumber(cfg);
        QFilter[] filters = {new QFilter(NUMBER_STR, "=", number)};
        // Looks up at most one existing app with this number; if one is found it is refreshed,
        // otherwise a new one is created.
        List<Object> list = QueryServiceHelper.queryPrimaryKeys(OPEN_3RDAPPS_STR, filters, null, 1);
        if (list.size() > 0) {
            return refreshThirdApp(password, list.get(0));
        } else {
            return createThirdApp(cfg, ctx, number, password);
        }
    }

    /**
     * Tries "ISC_" plus the upper-cased database type plus Hash.mur32 of the key. If that exceeds
     * 20 characters it falls back to "I" plus the key, then to the bare key. For example, a
     * 19-digit key gives "I" plus 19 digits, which is exactly 20 characters and is kept.
     */
    public static String getThirdAppNumber(DynamicObject cfg) {
        String number = "ISC_" + cfg.getString("database_type").toUpperCase() + "_" + Hash.mur32(cfg.getPkValue());
        if (number.length() > 20) {
            number = "I" + cfg.getPkValue();
            if (number.length() > 20) {
                number = D.s(cfg.getPkValue());
            }
        }
        return number;
    }

    /**
     * Runs on every login-info request, so the stored secret always follows the newly generated
     * password. The app is also forced back to status C and enabled, and saved without permission
     * checks.
     */
    private static DynamicObject refreshThirdApp(String password, Object id) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(id, OPEN_3RDAPPS_STR);
        app.set("syspwd", EncryptUtils.encryptPSW(password));
        app.set("status", "C");
        app.set("enable", 1);
        ExecutionData.execute(app, "save", CommonUtil.getSkipPermissionOption());
        return app;
    }

    private static DynamicObject createThirdApp(DynamicObject cfg, RequestContext ctx, String number,
            String password) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject(OPEN_3RDAPPS_STR);
        app.set(NUMBER_STR, number);
        // Hash.mur16 of the key is appended so that configurations sharing a name still get
        // distinct app names.
        app.set("name", cfg.get("name") + "_" + Hash.mur16(cfg.getPkValue()));
        app.set("status", "C");
        app.set("enable", 1);
        app.set("syspwd", EncryptUtils.encryptPSW(password));
        app.set("creator", ctx.getUserId());
        app.set("createtime", new Timestamp(System.currentTimeMillis()));
        ExecutionData.execute(app, "save", CommonUtil.getSkipPermissionOption());
        return app;
    }

    /**
     * A non-empty newpwd takes precedence; null or an empty string falls back to the stored
     * password field.
     */
    public static Object getPwd(DynamicObject cfg) {
        String newpwd = cfg.getString("newpwd");
        if (newpwd != null && newpwd.length() > 0) {
            return newpwd;
        } else {
            return cfg.get("password");
        }
    }
}
