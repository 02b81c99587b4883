package kd.bos.db.tx;

import java.sql.SQLException;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.db.tx.TXHandle，事务范围句柄；close 时提交，标记回滚则回滚。 */
public class TXHandle implements AutoCloseable {

    private final TX.Scope scope;
    private final boolean owner;
    private boolean closed;

    TXHandle(TX.Scope scope, boolean owner) {
        this.scope = scope;
        this.owner = owner;
    }

    public void markRollback() {
        scope.rollback = true;
    }

    /** 立即提交本范围已做的修改（加入外层事务的句柄不单独提交）。 */
    public void commit() {
        if (!owner || scope.rollback) {
            return;
        }
        try {
            scope.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("transaction commit failed", e);
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner) {
            TX.pop(scope);
            scope.end();
        }
    }
}
