package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.id.IDService;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.db.DB，在宿主库上执行带参数的 SQL、批量执行和生成主键。 */
public final class DB {

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection cn = TX.getConnection(route.getRouteKey(), true);
                PreparedStatement ps = cn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection cn = TX.getConnection(route.getRouteKey(), false);
                PreparedStatement ps = cn.prepareStatement(sql)) {
            bind(ps, params);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection cn = TX.getConnection(route.getRouteKey(), false);
                PreparedStatement ps = cn.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return paramsList.isEmpty() ? new int[0] : ps.executeBatch();
        } catch (SQLException e) {
            SQLException next = e.getNextException();
            throw new IllegalStateException("SQL failed: " + sql + ": " + (next != null ? next.getMessage() : e.getMessage()), e);
        }
    }

    /** 为表生成一个新的长整型主键。 */
    public static long genLongId(String tableName) {
        return IDService.get().genLongId();
    }

    public static long genGlobalLongId() {
        return IDService.get().genLongId();
    }

    /** 为表生成一个新的字符串主键。 */
    public static String genStringId(String tableName) {
        return Long.toString(IDService.get().genLongId(), 36).toUpperCase();
    }

    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Timestamp)
                    && !(v instanceof java.sql.Time)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            } else if (v instanceof Character) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }
}
