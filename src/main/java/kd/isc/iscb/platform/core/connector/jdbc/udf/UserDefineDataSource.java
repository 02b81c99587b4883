/*
 * Builds JDBC connections for a user-configured driver directly through DriverManager, with no
 * pooling. The constructor checks the URL and the driver class name taken from the config record,
 * and resolves the driver class by name. It also parses an optional JSON map of extra driver
 * properties. Each getConnection call merges that map with the credentials into a fresh Properties
 * object. The log writer and login timeout accessors are backed by DriverManager's process-wide
 * settings.
 */
package kd.isc.iscb.platform.core.connector.jdbc.udf;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class UserDefineDataSource implements DataSource {
    private String driverClassName;
    private String jdbcUrl;
    private String user;
    private String pass;
    /**
     * Holds the extra driver properties parsed from the attr9 JSON, or an empty immutable map when
     * attr9 is absent, so that putAll later adds nothing.
     */
    private Map<String, Object> userDefineConfig;

    public UserDefineDataSource(String url, String user, String password, DynamicObject cfg) {
        this.jdbcUrl = getJdbcUrl(url);
        this.driverClassName = getDriverClassName(cfg);
        // The returned class is not stored; the lookup runs once here, before any connection is
        // requested.
        ReflectionUtil.getClass(driverClassName);
        this.user = user;
        this.pass = password;
        String json = D.s(cfg.get("attr9"));
        if (json != null) {
            userDefineConfig = (Map) Json.toObject(json);
        } else {
            userDefineConfig = Collections.emptyMap();
        }
    }

    private String getDriverClassName(DynamicObject cfg) {
        String className = D.s(cfg.get("attr8"));
        if(className == null) {
            throw new IllegalArgumentException("driver class name cannot be null");
        }
        return className;
    }

    private String getJdbcUrl(String url) {
        if(url == null) {
            throw new IllegalArgumentException("jdbc url cannot be null");
        }
        return url;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return innerGetConnection(jdbcUrl, user, pass, userDefineConfig);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // Only the credentials vary per call; the URL and the configured properties stay those
        // given at construction.
        return innerGetConnection(jdbcUrl, username, password, userDefineConfig);
    }

    /**
     * 用自定义配置和用户凭据获取连接
     */
    private Connection innerGetConnection(String url, String username, String password,
                                          Map<String, Object> userDefineConfig) throws SQLException {
        // The configured properties go in first, so a non-empty username or password overrides any
        // user or password key from the JSON. When StringUtil.isEmpty reports a credential empty,
        // the JSON value is kept. Example: JSON {"user":"a"} with username "b" connects as b,
        // while an empty username connects as a.
        Properties properties = new Properties();
        properties.putAll(userDefineConfig);

        if(!StringUtil.isEmpty(username)) {
            properties.put("user", username);
        }
        if(!StringUtil.isEmpty(password)) {
            properties.put("password", password);
        }
        // 超时时间
        setLoginTimeout(30);
        // The 30-second timeout set just before this line is stored in DriverManager. It therefore
        // applies to every DriverManager connection attempt in the JVM, not only to this data
        // source.
        return DriverManager.getConnection(url, properties);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Both wrapper methods throw instead of returning a result, so callers cannot probe this
        // data source with unwrap or isWrapperFor.
        throw new SQLException("UserDefineDataSource don't support unwrap method.");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new SQLException("UserDefineDataSource don't support isWrapperFor method.");
    }

    @Override
    public PrintWriter getLogWriter() {
        // The log writer and timeout accessors read and write DriverManager's global state, which
        // is shared with all other DriverManager users.
        return DriverManager.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        DriverManager.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) {
        DriverManager.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() {
        return DriverManager.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("UserDefineDataSource don't support getParentLogger method.");
    }
}
