/*
 * Caches license facts for one LicenseKey, built from the current request context, and keeps them
 * fresh on a schedule. getTask creates a task on first use, fills its fields at once, registers it
 * in the static map and schedules a first run after two minutes. Each run checks that it is still
 * the registered task, refreshes, and reschedules itself for thirty minutes later. refreshLicense
 * must run its steps in order: the MC data feeds the expiry and count, and the version feeds the
 * count. After each run refreshTenant asks LicenseCache to rebuild the tenant when its expiry or
 * count no longer match.
 */
package kd.isc.iscb.platform.core.license.n;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;

final class LicenseTask implements LightTask {

    private LicenseTask(LicenseKey key) {
        this.key = key;
    }

    @Override
    public String getId() {
        return id;
    }

    public LicenseKey getKey() {
        return key;
    }

    public boolean iscxEnabled() {
        return iscx_enabled;
    }

    public String getVersion() {
        return version;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public int getLicenseCount() {
        return licenseCount;
    }

    public int getResourceLicenseCount() {
        return resourceLicenseCount;
    }

    public String getFileType() {
        return fileType;
    }

    @Override
    public String toString() {
        return "LicenseTask: " + key;
    }

    @Override
    public void run() {
        // A task that clear() removed, or that another task has replaced for this key, stops here
        // and does not reschedule. Without this check, orphaned tasks would keep polling forever.
        if (tasks.get(key) != this) {
            return;
        }
        // Failures are only logged, and the task still reschedules below, so one bad call does not
        // end refreshing. Steps that finished before the failure keep their new values, and the
        // rest keep their old ones.
        try {
            refreshLicense();
            refreshTenant();
        } catch (Throwable e) {
            logger.warn("刷新许可信息失败", e);
        }
        submit(30 * 60);
    }

    private void refreshTenant() {
        final TenantInfo tenant = LicenseCache.getTenant();
        // A mismatch means the cached TenantInfo was built from older values, so it is rebuilt.
        // When both match, the existing tenant and its seat counters are kept.
        if (!expiredDate.equals(tenant.getExpiredDate()) || licenseCount != tenant.getTotalLicenseCount()) {
            LicenseCache.refreshTenant2();
        }
    }

    private void submit(int seconds) {
        ScheduleManager.submit(this, seconds);
    }

    /**
     * MC info must come first because getExpdate and refreshLicenseCount read productInfoFromMC.
     * refreshVersion must precede refreshLicenseCount, which tests version for "1.0".
     */
    private void refreshLicense() {
        refreshLicenseInfoFromMC();
        refreshVersion();
        refreshLicenseCount();
        refreshProductInfo();
        refreshIscxLicense();
        refreshResourceLicenseCount();
    }

    private void refreshIscxLicense() {
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_ISCX");
        iscx_enabled = result.getHasLicense();
    }

    private void refreshLicenseInfoFromMC() {
        productInfoFromMC = MCLicenseUtil.getProductInfo();
        // Null becomes an empty map so the later lookups through MCLicenseUtil find nothing
        // instead of failing.
        if (productInfoFromMC == null) {
            productInfoFromMC = Collections.emptyMap();
        }
    }

    private void refreshProductInfo() {
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        logger.info("LicenseServiceHelper.getProductInfo()返回值: " + productInfo);
        if (productInfo != null) {
            String expDate = getExpdate(productInfo);
            if (expDate != null) {
                expiredDate = expDate;
            } else {
                // With no known expiry, one second before now is used, so the date is already
                // past; TenantInfo still adds its grace period to it.
                expiredDate = new Timestamp(System.currentTimeMillis() - 1000).toString();
            }
            String type = D.s(productInfo.get("type"));
            if (type != null) {
                fileType = type;
            } else {
                fileType = ResManager.loadKDString("未知", "LicenseTask_0", "isc-iscb-platform-core");
            }
        } else {
            expiredDate = new Timestamp(System.currentTimeMillis() - 1000).toString();
            fileType = ResManager.loadKDString("未知", "LicenseTask_0", "isc-iscb-platform-core");
        }
    }

    /**
     * Returns the later of the platform "expdate" and the MC "expireDate", or whichever one is
     * present. If the platform says day X and MC says a later day, MC wins. If parsing or
     * comparing throws, the platform value is returned.
     */
    private String getExpdate(Map<String, String> productInfo) {

        String productExpDate = D.s(productInfo.get("expdate"));

        try {
            String mcExpireDate = D.s(MCLicenseUtil.getExpireDate(productInfoFromMC));

            logger.info("MCLicenseUtil.getExpireDate：" + mcExpireDate);
            if (productExpDate == null) return mcExpireDate;
            if (mcExpireDate == null) return productExpDate;
            if (D.t(mcExpireDate).after(D.t(productExpDate))) return mcExpireDate;
            return productExpDate;

        } catch (Exception e) {
            logger.warn("与从MC中获取的过期时间比较失败", e);
            return productExpDate;
        }
    }

    private void refreshLicenseCount() {
        int mode = LicenseServiceHelper.getModeType();
        logger.info("LicenseServiceHelper.getModeType返回值是: " + mode);
        // In mode 3 with version "1.0", the count comes from the system property isc_license_count
        // and falls back to 10000 when that yields zero or less. Otherwise the larger of the
        // platform total and the MC count is used. MC gives -1 when it has no count, so a platform
        // total of 50 against -1 yields 50.
        if (mode == 3 && "1.0".equals(version)) {
            int count = D.i(System.getProperty("isc_license_count"));
            licenseCount = count <= 0 ? 10000 : count;
        } else {
            int totalNumber = LicenseServiceHelper.getTotalNumber(41);
            int mcLicenseNum = MCLicenseUtil.getLicenseNum(productInfoFromMC);
            licenseCount = Math.max(totalNumber, mcLicenseNum);
            logger.info("LicenseServiceHelper.getTotalNumber返回值是: " + totalNumber + ", MC获取值是：" + mcLicenseNum);
        }
    }

    private void refreshResourceLicenseCount() {
        resourceLicenseCount = 0;
    }


    private void refreshVersion() {
        String productVersion = D.s(LicenseServiceHelper.getProductVersion());
        logger.info("LicenseServiceHelper.getProductVersion返回值: " + productVersion);
        if (productVersion != null) {
            version = productVersion;
        } else {
            // "0.0" keeps version non-null for the "1.0" check and for TenantInfo's numeric parse.
            version = "0.0";
        }
    }

    /**
     * forceRefresh only matters for an existing task. A new task is always refreshed once before
     * it is returned.
     */
    static LicenseTask getTask(boolean forceRefresh) {

        RequestContext ctx = RequestContext.get();
        LicenseKey key = new LicenseKey(ctx);
        LicenseTask task = tasks.get(key);
        if (task == null) {
            task = new LicenseTask(key);
            // The fields are filled before the put, so a task found in the map never has null
            // version or expiry.
            task.refreshLicense();
            tasks.put(key, task);
            task.submit(2 * 60);
        } else if (forceRefresh) {
            task.refreshLicense();
        }
        return task;
    }

    public static void clear() {
        tasks.clear();
    }

    /**
     * A random id per instance identifies this task to the scheduler.
     */
    private final String id = UUID.randomUUID().toString();
    private LicenseKey key;

    private String version;
    private String expiredDate;
    private int licenseCount = 0;
    private String fileType;

    private Map<String, Object> productInfoFromMC;
    private boolean iscx_enabled;
    private int resourceLicenseCount = 0;

    private static final Map<LicenseKey, LicenseTask> tasks = new ReadLockFreeMap<LicenseKey, LicenseTask>();
    private static final Log logger = LogFactory.getLog(LicenseTask.class);

}
