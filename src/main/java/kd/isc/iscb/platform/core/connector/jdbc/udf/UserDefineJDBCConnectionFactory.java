/*
 * Connects the user-defined JDBC source to the shared connection factory. The config record
 * supplies the URL, driver class, extra properties and test query. Data sources are built by
 * UserDefineDataSource, and each opened connection is wrapped in UserDefineConnectionWrapper.
 * Quote characters come per connection from that wrapper, while the connection-less getQuot and
 * topSQL throw UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.connector.jdbc.udf;

import java.sql.Connection;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.jdbc.AbstractConnectionFactory;
import kd.isc.iscb.util.dt.D;

public class UserDefineJDBCConnectionFactory extends AbstractConnectionFactory {

    @Override
    protected JdbcConnectionWrapper contructConnectionWrapper(Connection cn, DynamicObject cfg) {
        return new UserDefineConnectionWrapper(cn, this, cfg);
    }

    /**
     * 组装缓存key
     */
    @Override
    protected String getCacheKey(String url, String user, String password, DynamicObject cfg) {
        // The key includes the driver class and the property JSON. Changing either one therefore
        // yields a different key instead of matching an entry built with the old settings.
        return url + ";" + user + ";" + password + ";" + cfg.get("attr8") + ";" + cfg.get("attr9");
    }

    @Override
    protected String getURL(DynamicObject cfg) {
        return cfg.getString("attr7");
    }

    /**
     * 创建数据源
     * @param cfg 数据源配置
     */
    @Override
    protected DataSource createDataSource(String url, String user, String password, DynamicObject cfg) {
        return new UserDefineDataSource(url, user, password, cfg);
    }

    @Override
    protected String getTestSQL() {
        return "select 1";
    }

    @Override
    protected String getTestSQL(DynamicObject cfg) {
        String testSql = D.s(cfg.get("attr1"));
        // attr1 holds an optional custom test query; when it is absent, "select 1" is used.
        return testSql != null ? testSql : getTestSQL();
    }

    @Override
    public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
        throw new UnsupportedOperationException();
    }

    @Override
    public char getQuot() {
        throw new UnsupportedOperationException();
    }

    @Override
    public char getQuot(JdbcConnectionWrapper cn) {
        // Returns the quote character the wrapper read from metadata when it was built.
        return cn.getQuot();
    }
}
