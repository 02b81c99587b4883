package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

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

    /** 开一个新的物理连接（自动提交）；PostgreSQL 下字符串参数不定类型，让 '123' 可与数值列比较。 */
    public static Connection open() throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", user());
        props.setProperty("password", password());
        if (url().startsWith("jdbc:postgresql:")) {
            props.setProperty("stringtype", "unspecified");
        }
        return DriverManager.getConnection(url(), props);
    }
}
