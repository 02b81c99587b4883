package kd.isc.iscb.util.db.type;

/**
 * 海量数据 Vastbase G100：兼容 PostgreSQL 的写法、类型和游标读取，沿用 PostgreSQL 方言。
 */
public class VastbaseG100Type extends PostgreSqlDbType {
}
