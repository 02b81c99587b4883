package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.tenant.TenantInfo;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的请求上下文 kd.bos.context.RequestContext：
 * 每个线程一份当前租户、账套、用户；由启动器设置第一份，其它线程用其副本。
 */
public class RequestContext implements Cloneable {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<RequestContext>();

    private String tenantId;
    private String tenantCode;
    private String accountId;
    private String userId;
    private String userName;
    private String traceId;
    private String client;
    private String globalSessionId;
    private Lang lang = Lang.zh_CN;
    private long orgId;
    private String userAgent;
    private String userType;
    private String userOpenId;
    private String uid;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** 创建一个新的上下文；set 为 true 时同时设为当前线程的上下文。 */
    public static RequestContext create(boolean set) {
        RequestContext rc = new RequestContext();
        if (set) {
            set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public TenantInfo getTenantInfo() {
        return new TenantInfo(tenantId);
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return userId == null ? 0L : Long.parseLong(userId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setUserOpenId(String userOpenId) {
        this.userOpenId = userOpenId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
