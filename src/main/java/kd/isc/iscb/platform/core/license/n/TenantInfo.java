/*
 * Holds one tenant's license figures, copied from a LicenseTask when it is constructed, plus seat
 * counters and a map of accounts. Expiry is turned into a deadline that includes a nine-day grace
 * period, and the validity checks compare the current time with that deadline. deductLicense takes
 * seats one at a time. Accounts are created on demand by id and kept in insertion order.
 */
package kd.isc.iscb.platform.core.license.n;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.util.dt.D;

public class TenantInfo {

    TenantInfo(LicenseTask task) {
        this.key = task.getKey();
        this.groupNumber = "PRO_ISC";
        this.groupName = new MultiLangEnumBridge("集成管理", "TenantInfo_0", "isc-iscb-platform-core");
        this.calcType = new MultiLangEnumBridge("特性", "TenantInfo_1", "isc-iscb-platform-core");
        this.expiredDate = task.getExpiredDate();
        // 9 天宽限期
        this.deadline = D.t(this.expiredDate).getTime() + 9 * 24 * 3600 * 1000 - 1;
        this.fileType = task.getFileType();
        this.region = new MultiLangEnumBridge("集成服务云", "TenantInfo_2", "isc-iscb-platform-core");
        this.licenseVersion = task.getVersion();
        this.iscx_enabled = task.iscxEnabled();
        this.resourceLicenseCount = task.getResourceLicenseCount();
        try {
            // Only the integer part counts, so "4.2" gives 4. A value that cannot be parsed falls
            // back to 3, which isNewLicense treats as not new.
            this.licenseMainVersion = D.n(this.licenseVersion).intValue();
        } catch (Exception e) {
            this.licenseMainVersion = 3;
        }
        // All seats start unused.
        this.totalLicenseCount = this.unusedLicenseCount = task.getLicenseCount();
        this.usedLicenseCount = 0;
    }

    public boolean iscxEnabled() {
        return this.iscx_enabled;
    }

    public int getLicenseMainVersion() {
        return this.licenseMainVersion;
    }

    public boolean isLicenseValid() {
        // Valid up to and including the deadline. isExpired is its exact complement.
        return System.currentTimeMillis() <= deadline;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > deadline;
    }

    /**
     * Returns -1 when no seat is left, otherwise the new used count. With a total of 2, calls
     * return 1, then 2, then -1.
     */
    int deductLicense() {
        if (unusedLicenseCount == 0) {
            return -1;
        }
        unusedLicenseCount--;
        return ++usedLicenseCount;
    }

    /**
     * The name passed on first creation sticks; names passed on later calls for the same id are
     * ignored.
     */
    AccountInfo getOrCreateAccount(String accountId, String accountName) {
        AccountInfo account = accounts.get(accountId);
        if (account == null) {
            account = new AccountInfo(this, accountId, accountName);
            accounts.put(accountId, account);
        }
        return account;
    }

    public AccountInfo getAccount(String accountId) {
        return accounts.get(accountId);
    }

    public AccountInfo getCurrentAccount() {
        // Returns null when no account was created for the request's account id.
        String accountId = RequestContext.get().getAccountId();
        return getAccount(accountId);
    }

    public LicenseKey getKey() {
        return key;
    }

    public String getId() {
        return key.getTenantId();
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public String getGroupName() {
        return groupName.loadKDString();
    }

    public String getFileType() {
        return fileType;
    }

    public String getCalcType() {
        return calcType.loadKDString();
    }

    public String getRegion() {
        return region.loadKDString();
    }

    public long getDeadline() {
        return deadline;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public String getLicenseVersion() {
        return licenseVersion;
    }

    public int getTotalLicenseCount() {
        return totalLicenseCount;
    }

    public int getUsedLicenseCount() {
        return usedLicenseCount;
    }

    public int getUnusedLicenseCount() {
        return unusedLicenseCount;
    }

    public Map<String, AccountInfo> getAccounts() {
        return Collections.unmodifiableMap(accounts);
    }

    public boolean isNewLicense() {
        return licenseMainVersion > 3;
    }

    public boolean hasValidLicense() {
        // Needs a positive total and a time not yet past the deadline, grace period included.
        return this.getTotalLicenseCount() > 0 && !this.isExpired();
    }

    public int getResourceLicenseCount() {
        return resourceLicenseCount;
    }

    public Timestamp getStartTime() {
        return START_TIME;
    }

    /**
     * Set once when the class loads and shared by every instance.
     */
    private static final Timestamp START_TIME = new Timestamp(System.currentTimeMillis());

    private LicenseKey key;
    private String groupNumber;
    private MultiLangEnumBridge groupName;
    private MultiLangEnumBridge calcType;
    private String fileType;
    private MultiLangEnumBridge region;
    private String expiredDate;
    private String licenseVersion;
    private int licenseMainVersion;
    private int totalLicenseCount;
    private int usedLicenseCount;
    private int unusedLicenseCount;
    private long deadline;
    private boolean iscx_enabled;
    private int resourceLicenseCount;

    private Map<String, AccountInfo> accounts = new LinkedHashMap<String, AccountInfo>();
}
