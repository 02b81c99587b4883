package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Deque;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedDeque;

/** 替身：宿主数据库的连接设置（ISC_DB_URL / ISC_DB_USER / ISC_DB_PASSWORD，系统属性或环境变量），开物理连接。 */
public final class DBConfig {

    private DBConfig() {
    }

    public static String get(String name, String def) {
        String v = System.getProperty(name);
        if (v == null || v.isEmpty()) {
            v = System.getenv(name);
        }
        return v == null || v.isEmpty() ? def : v;
    }

    public static String url() {
        return get("ISC_DB_URL", "jdbc:postgresql://127.0.0.1:55432/isc");
    }

    public static String user() {
        return get("ISC_DB_USER", "isc");
    }

    public static String password() {
        return get("ISC_DB_PASSWORD", "isc");
    }

    public static String driverClassName() {
        String url = url();
        if (url.startsWith("jdbc:postgresql:")) {
            return "org.postgresql.Driver";
        } else if (url.startsWith("jdbc:mysql:")) {
            return "com.mysql.cj.jdbc.Driver";
        } else if (url.startsWith("jdbc:sqlserver:")) {
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        } else if (url.startsWith("jdbc:oracle:")) {
            return "oracle.jdbc.OracleDriver";
        } else if (url.startsWith("jdbc:dm:")) {
            return "dm.jdbc.driver.DmDriver";
        }
        return null;
    }

    /** 空闲的物理连接，用完归还以免每次都新建。 */
    private static final Deque<Connection> IDLE = new ConcurrentLinkedDeque<>();
    private static final int MAX_IDLE = 16;

    /** 取一个物理连接（自动提交）：优先复用空闲连接。 */
    public static Connection open() throws SQLException {
        Connection cn;
        while ((cn = IDLE.pollFirst()) != null) {
            if (!cn.isClosed()) {
                return cn;
            }
        }
        return create();
    }

    /** 归还物理连接：未提交的事务回滚，恢复自动提交后放回空闲池，池满则关闭。 */
    public static void release(Connection cn) {
        try {
            if (cn.isClosed()) {
                return;
            }
            if (!cn.getAutoCommit()) {
                cn.rollback();
                cn.setAutoCommit(true);
            }
            if (cn.isReadOnly()) {
                cn.setReadOnly(false);
            }
            if (IDLE.size() < MAX_IDLE) {
                IDLE.offerFirst(cn);
                return;
            }
            cn.close();
        } catch (SQLException e) {
            try {
                cn.close();
            } catch (SQLException ignore) {
                // 已不可用
            }
        }
    }

    /** 新建物理连接；PostgreSQL 下字符串参数不定类型，让 '123' 可与数值列比较。 */
    private static Connection create() throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", user());
        props.setProperty("password", password());
        if (url().startsWith("jdbc:postgresql:")) {
            props.setProperty("stringtype", "unspecified");
        }
        return DriverManager.getConnection(url(), props);
    }
}
