package kd.bos.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 替身：金蝶苍穹宿主（Kingdee Cosmic host）的数据库层接受 KSQL 并译成所连数据库的方言，这里译成 PostgreSQL：
 * "SELECT TOP n ..." 译为 "SELECT ... LIMIT n"，系统视图 KSQL_USERTABLES（列 KSQL_TABNAME）译为当前模式的表清单。
 */
public final class KSql {
    private static final Pattern TOP = Pattern.compile("^(\\s*select\\s+)top\\s+(\\d+)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern USER_TABLES = Pattern.compile("\\bKSQL_USERTABLES\\b", Pattern.CASE_INSENSITIVE);
    private static final String USER_TABLES_PG = "(SELECT upper(table_name) AS ksql_tabname FROM information_schema.tables"
            + " WHERE table_schema = current_schema()) ksql_usertables";

    private KSql() {
    }

    public static String toPg(String sql) {
        if (sql == null) {
            return null;
        }
        String s = USER_TABLES.matcher(sql).replaceAll(Matcher.quoteReplacement(USER_TABLES_PG));
        Matcher m = TOP.matcher(s);
        if (m.find()) {
            String rest = s.substring(m.end()).trim();
            if (rest.endsWith(";")) {
                rest = rest.substring(0, rest.length() - 1);
            }
            s = m.group(1) + rest + " LIMIT " + m.group(2);
        }
        return s;
    }

    /** 语句代理：把传给 execute/executeQuery/executeUpdate/addBatch 的 KSQL 译成 PostgreSQL。 */
    public static Statement wrap(final Statement statement) {
        return (Statement) Proxy.newProxyInstance(KSql.class.getClassLoader(), new Class<?>[] { Statement.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (args != null && args.length > 0 && args[0] instanceof String
                                && (method.getName().startsWith("execute") || "addBatch".equals(method.getName()))) {
                            args[0] = toPg((String) args[0]);
                        }
                        try {
                            return method.invoke(statement, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }
}
