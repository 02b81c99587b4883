package kd.bos.dc.api.model;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dc.api.model.DBInstance，账套下的一个数据库实例（路由键 + 连接信息）。 */
public class DBInstance {

    private final String routeKey;
    private final String url;
    private final String user;
    private final String password;
    private final String driverClassName;

    public DBInstance(String routeKey, String url, String user, String password, String driverClassName) {
        this.routeKey = routeKey;
        this.url = url;
        this.user = user;
        this.password = password;
        this.driverClassName = driverClassName;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getDriverClassName() {
        return driverClassName;
    }
}
