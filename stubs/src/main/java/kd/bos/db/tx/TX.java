package kd.bos.db.tx;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DBConfig;
import kd.bos.db.KSql;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.db.tx.TX，按线程管理事务范围并发放 JDBC 连接。
 * 事务范围内（requiresNew / required）同一路由共用一个物理连接，由 TXHandle 统一提交或回滚，调用方的
 * commit/rollback/close 不作用于它；范围外（或 notSupported）每次给一个自动提交的新连接。
 */
public final class TX {

    /** 一个事务范围：transactional=false 表示 notSupported（挂起外层事务）。 */
    static final class Scope {
        final boolean transactional;
        final Map<String, Connection> connections = new LinkedHashMap<>();
        boolean rollback;

        Scope(boolean transactional) {
            this.transactional = transactional;
        }

        Connection connection(String route) throws SQLException {
            Connection cn = connections.get(route);
            if (cn == null || cn.isClosed()) {
                cn = DBConfig.open();
                cn.setAutoCommit(false);
                connections.put(route, cn);
            }
            return cn;
        }

        void commit() throws SQLException {
            for (Connection cn : connections.values()) {
                cn.commit();
            }
        }

        void end() {
            SQLException error = null;
            for (Connection cn : connections.values()) {
                try {
                    if (rollback) {
                        cn.rollback();
                    } else {
                        cn.commit();
                    }
                } catch (SQLException e) {
                    error = e;
                } finally {
                    DBConfig.release(cn);
                }
            }
            connections.clear();
            if (error != null) {
                throw new IllegalStateException("transaction " + (rollback ? "rollback" : "commit") + " failed", error);
            }
        }
    }

    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** 开新事务（挂起外层）。 */
    public static TXHandle requiresNew() {
        return push(new Scope(true));
    }

    /** 有事务就加入，没有就开新的。 */
    public static TXHandle required() {
        Scope top = SCOPES.get().peek();
        if (top != null && top.transactional) {
            return new TXHandle(top, false);
        }
        return push(new Scope(true));
    }

    /** 不在事务中执行（挂起外层）。 */
    public static TXHandle notSupported() {
        return push(new Scope(false));
    }

    private static TXHandle push(Scope scope) {
        SCOPES.get().push(scope);
        return new TXHandle(scope, true);
    }

    static void pop(Scope scope) {
        Deque<Scope> scopes = SCOPES.get();
        scopes.remove(scope);
        if (scopes.isEmpty()) {
            SCOPES.remove();
        }
    }

    /** 取连接：在事务中返回事务连接，否则返回一个自动提交的新连接；用完需 close。 */
    public static Connection getConnection(String routeKey, boolean readOnly, String... tables) {
        Scope top = SCOPES.get().peek();
        try {
            if (top != null && top.transactional) {
                return wrap(top.connection(routeKey), true);
            }
            return wrap(DBConfig.open(), false);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot connect to database " + DBConfig.url() + ": " + e.getMessage(), e);
        }
    }

    public static Connection __getConnection(String routeKey, boolean readOnly, String... tables) {
        return getConnection(routeKey, readOnly, tables);
    }

    /** 取一个不参与当前事务的独立连接（自动提交）。 */
    public static Connection __getAloneConnection(String routeKey, boolean readOnly, String table, String... tables) {
        try {
            return wrap(DBConfig.open(), false);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot connect to database " + DBConfig.url() + ": " + e.getMessage(), e);
        }
    }

    private static Connection wrap(Connection physical, boolean managed) {
        return (Connection) Proxy.newProxyInstance(TX.class.getClassLoader(), new Class<?>[] { Connection.class },
                new Handler(physical, managed));
    }

    /** 连接代理：事务连接忽略调用方的提交/回滚/关闭；独立连接在自动提交时忽略提交/回滚。 */
    private static final class Handler implements InvocationHandler {
        private final Connection physical;
        private final boolean managed;
        private boolean closed;

        Handler(Connection physical, boolean managed) {
            this.physical = physical;
            this.managed = managed;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            switch (name) {
                case "close":
                    if (!closed) {
                        closed = true;
                        if (!managed) {
                            DBConfig.release(physical);
                        }
                    }
                    return null;
                case "isClosed":
                    return closed || physical.isClosed();
                case "commit":
                case "rollback":
                    if (managed || (physical.getAutoCommit() && (args == null || args.length == 0))) {
                        return null;
                    }
                    break;
                case "setAutoCommit":
                    if (managed) {
                        return null;
                    }
                    break;
                case "unwrap":
                    if (((Class<?>) args[0]).isInstance(physical)) {
                        return physical;
                    }
                    break;
                case "prepareStatement":
                case "prepareCall":
                case "nativeSQL":
                    args[0] = KSql.toPg((String) args[0]);
                    break;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "TXConnection(" + physical + ")";
                default:
                    break;
            }
            if (closed) {
                throw new SQLException("connection is closed");
            }
            try {
                Object result = method.invoke(physical, args);
                return "createStatement".equals(name) ? KSql.wrap((Statement) result) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
