package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.db.DBConfig;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dc.utils.AccountUtils。替身环境只有一个数据中心：
 * 账套 ISC_ACCOUNT（默认 1）、租户 ISC_TENANT（默认 isc），其路由 iscb、eip、sys 都指向宿主库（ISC_DB_URL）。
 */
public final class AccountUtils {

    /** 路由名小写（调用者按小写比较） */
    private static final String[] ROUTE_KEYS = { "iscb", "eip", "sys" };

    private AccountUtils() {
    }

    private static Account current() {
        String accountId = DBConfig.get("ISC_ACCOUNT", "1");
        List<DBInstance> instances = new ArrayList<>();
        for (String route : ROUTE_KEYS) {
            instances.add(new DBInstance(route, DBConfig.url(), DBConfig.user(), DBConfig.password(),
                    DBConfig.driverClassName()));
        }
        return new Account(accountId, DBConfig.get("ISC_ACCOUNT_NUMBER", accountId),
                DBConfig.get("ISC_ACCOUNT_NAME", accountId), DBConfig.get("ISC_TENANT", "isc"), instances);
    }

    /** 按账套 id 取数据中心，不存在时返回 null。 */
    public static Account getAccountById(String accountId) {
        Account a = current();
        return a.getAccountId().equals(accountId) ? a : null;
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        return Collections.singletonList(current());
    }

    /** 按账套 id 与租户取数据中心，不存在时返回 null。 */
    public static Account getCorrectAccount(String accountId, String tenantId) {
        Account a = current();
        return a.getAccountId().equals(accountId) && a.getTenantId().equals(tenantId) ? a : null;
    }

    public static Map<String, Object> getPropertiesByDBInstance(DBInstance instance) {
        Map<String, Object> props = new HashMap<>();
        props.put("url", instance.getUrl());
        props.put("username", instance.getUser());
        props.put("password", instance.getPassword());
        props.put("driverClassName", instance.getDriverClassName());
        return props;
    }
}
