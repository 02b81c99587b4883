/*
 * Serves as the connector context for integration steps run inside the platform itself. Each
 * getConnection call creates a fresh SelfConnection, transactions are reported as unsupported, and
 * table checks always pass. createReturns hands out a Returns whose setResult stores into a static
 * map shared by every instance in this JVM. getResult reads from that map and removeResult drops
 * an entry, using the same id, so results held here are visible only on this node.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.Returns;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.Json;

/**
 * 在苍穹自身执行目标数据处理类时的上下文：连接为 SelfConnection，异步结果保存在本节点内存中。
 */
public class SelfContext implements ConnectorContext {

    private static final Log log = LogFactory.getLog(SelfContext.class);

    /**
     * Static and concurrent so that a result written through a Returns from one context instance
     * can be read through any other instance on the same node; entries stay until removeResult is
     * called.
     */
    private static final Map<String, Object> RESULTS = new ConcurrentHashMap<String, Object>();

    @Override
    public Connection getConnection() {
        return new SelfConnection();
    }

    @Override
    public boolean supportsTransaction() {
        // Returning false tells callers not to rely on commit or rollback on the connection this
        // context hands out.
        return false;
    }

    @Override
    public void dispose(Connection cn) {
        DbUtil.close(cn);
    }

    @Override
    public void logger(String message, Throwable error) {
        log.warn(message, error);
    }

    @Override
    public void logger(String command, String sql, Map<String, Object> params) {
        StringBuilder message = new StringBuilder();
        message.append("Command:").append(command).append("\r\n");
        if (sql != null) {
            message.append("Sql:").append(sql).append("\r\n");
        }
        // Params are always written, even when sql is null; for a command with no sql the message
        // is just the Command line followed by the Params line.
        message.append("Params:").append(Json.toString(params));
        log.info(message.toString());
    }

    @Override
    public boolean isValid(String table_name, Operation op) {
        return true;
    }

    @Override
    public Returns createReturns(String command) {
        // The id is the command, an underscore and a 32-character UUID with its dashes removed, so
        // ids for the same command still differ.
        final String id = command + "_" + UUID.randomUUID().toString().replace("-", "");
        return new Returns() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public void setResult(Object result) {
                // Overwrites any earlier result stored under the same id.
                RESULTS.put(id, result);
            }
        };
    }

    @Override
    public Object getResult(String id) {
        return RESULTS.get(id);
    }

    @Override
    public void removeResult(String id) {
        RESULTS.remove(id);
    }

    @Override
    public String getKey() {
        // No key exists because communication within the platform is not encrypted, so every call
        // fails with IllegalStateException.
        throw new IllegalStateException(ResManager.loadKDString("苍穹自身的连接不加密通讯，没有密钥。", "SelfContext_0",
                "isc-iscb-platform-core"));
    }
}
