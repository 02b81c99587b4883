package kd.bos.tenant;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的租户信息 TenantInfo。 */
public class TenantInfo {
    private final String id;

    public TenantInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
