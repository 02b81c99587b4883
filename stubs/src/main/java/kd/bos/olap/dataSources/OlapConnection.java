package kd.bos.olap.dataSources;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.olap.dataSources.OlapConnection，到 OLAP 服务（本环境为内存中的 OlapServer）的连接，打开时按用户名和密码登录。 */
public class OlapConnection implements AutoCloseable {

    private String provider;
    private String dataSource;
    private String initialCatalog;
    private String userName;
    private String password;
    private OlapServer server;

    public OlapConnection(String connectionString) {
        for (String part : connectionString.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            if ("Provider".equalsIgnoreCase(key)) {
                provider = value;
            } else if ("Data Source".equalsIgnoreCase(key)) {
                dataSource = value;
            } else if ("Initial Catalog".equalsIgnoreCase(key)) {
                initialCatalog = value;
            }
        }
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getInitialCatalog() {
        return initialCatalog;
    }

    public void Open() {
        if (dataSource == null || dataSource.isEmpty()) {
            throw new IllegalArgumentException("OLAP connection string has no Data Source.");
        }
        OlapServer s = OlapServer.get(dataSource);
        s.login(userName, password);
        if (initialCatalog != null) {
            s.cube(initialCatalog);
        }
        server = s;
    }

    public boolean isClosed() {
        return server == null;
    }

    @Override
    public void close() {
        server = null;
    }

    OlapServer server() {
        if (server == null) {
            throw new IllegalStateException("OLAP connection is not open.");
        }
        return server;
    }
}
