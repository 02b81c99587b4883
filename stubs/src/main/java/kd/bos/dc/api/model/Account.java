package kd.bos.dc.api.model;

import java.util.List;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dc.api.model.Account，数据中心（账套）：编号、名称、租户与数据库实例。 */
public class Account {

    private final String accountId;
    private final String accountNumber;
    private final String accountName;
    private final String tenantId;
    private final List<DBInstance> dbInstances;

    public Account(String accountId, String accountNumber, String accountName, String tenantId,
            List<DBInstance> dbInstances) {
        this.accountId = accountId;
        this.accountNumber = accountNumber;
        this.accountName = accountName;
        this.tenantId = tenantId;
        this.dbInstances = dbInstances;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public List<DBInstance> getDBInstanceList() {
        return dbInstances;
    }
}
