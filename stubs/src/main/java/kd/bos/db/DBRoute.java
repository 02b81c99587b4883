package kd.bos.db;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.db.DBRoute，数据库路由键（替身里所有路由都指向同一个库）。 */
public class DBRoute {

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
