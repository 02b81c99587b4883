/*
 * Wraps a JDBC connection and reads its identifier quote character once, at construction, from the
 * driver's database metadata. Later getQuot calls return this cached value without querying the
 * metadata again.
 */
package kd.isc.iscb.platform.core.connector.jdbc.udf;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.dt.D;

public class UserDefineConnectionWrapper extends JdbcConnectionWrapper {

    private char quot;

	public UserDefineConnectionWrapper(Connection impl, JdbcConnectionFactory factory, DynamicObject cfg) {
		super(impl, factory, cfg);
		this.quot = getQuotFromConnection(impl);
	}

    /**
     * The first character of the driver's quote string is used, and a null or empty string falls
     * back to a double quote. A metadata failure is converted and rethrown, so construction fails.
     */
    private char getQuotFromConnection(Connection cn) {
        try {
            DatabaseMetaData metaData = cn.getMetaData();
            String s = metaData.getIdentifierQuoteString();
            if (s == null || s.length() == 0) {
                return '"';
            }
            return s.charAt(0);
        } catch (SQLException e) {
            throw rewriteAndReturn(D.e(e));
        }
    }


    @Override
    public char getQuot() {
        return this.quot;
    }
}
