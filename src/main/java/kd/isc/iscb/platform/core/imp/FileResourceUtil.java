/*
 * Static helpers for the import workflow: they convert between entity names and titles of the form
 * "Display(entity)", turn resource keys into Long or String, and move the t_iscb_dts_imp_header
 * row and its entry rows through states such as PARSED/READY, IMPORTING, IMPORTED/SUCCESS,
 * PAUSED/CANCELED and FAILED. Every update opens its own connection and closes it afterwards.
 */
package kd.isc.iscb.platform.core.imp;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.Hex;

public class FileResourceUtil {
    
    public static String getEntityTitle(String entity) {
        // Produces the title format that getEntityName reverses and that the staging rows store in
        // FTYPE.
        return EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString() + "(" + entity + ")";
    }

    public static Object parseResPK(String pk, String entity) {
        //若id是数字，且位数不超过19位，则作为long型，否则作为string类型。
        if(Hex.isNumber(pk) && pk.length() <= 19) {
            // E.g. "1234" becomes the Long 1234; a 20-digit string is returned unchanged as a
            // String.
            return Long.parseLong(pk);
        }
        return pk;
    }

    public static String getEntityName(String entityTitle) {
        // 40 and 41 are the character codes of '(' and ')'; using the last pair keeps display
        // names with their own parentheses working, e.g. "A(b)(isc_x)" gives "isc_x". The title
        // must contain that pair, or substring throws.
        int openIndex = entityTitle.lastIndexOf(40);
        int closeIndex = entityTitle.lastIndexOf(41);
        return entityTitle.substring(openIndex + 1, closeIndex);
    }

    public static void setParsed(long id, String remark) {

        String sql = "UPDATE t_iscb_dts_imp_header SET fprogress='PARSED',fstate='READY', fremark=? WHERE fid=?";
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // The remark is cut to 255 characters before it is stored.
            DbUtil.executeUpdate(cn, sql, Arrays.asList(StringUtil.trim(remark, 255), id), Arrays.asList(Types.VARCHAR, Types.BIGINT));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    static void setImported(long id, int success, int failed, int omitted, int total) {
        String sql = "UPDATE t_iscb_dts_imp_header SET fprogress=?,fstate=?,fremark=? WHERE fid=?";
        // The remark lists total, success, omitted and failed counts, in that order.
        String remark = String.format(ResManager.loadKDString("总计处理：%1$s，成功：%2$s，忽略：%3$s；失败：%4$s",
                "FileResourceUtil_4",
                "isc-iscb-platform-core"),total,success, omitted, failed);
        List<Object> values = Arrays.asList("IMPORTED", "SUCCESS", remark, id);
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
        executeSql(sql, values, types);
    }

    static void setImporting(long id) {
        String sql = "UPDATE t_iscb_dts_imp_header SET fprogress=? WHERE fid=?";
        List<Object> values = Arrays.asList("IMPORTING", id);
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT);
        executeSql(sql, values, types);
    }

    public static void setFailed(long id) {
        String sql = "UPDATE t_iscb_dts_imp_header SET fstate=? WHERE fid=?";
        List<Object> values = Arrays.asList("FAILED", id);
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT);
        executeSql(sql, values, types);
    }

    static void setCanceled(long id) {
        String sql = "UPDATE t_iscb_dts_imp_header SET fprogress=?,fstate=? WHERE fid=?";
        List<Object> values = Arrays.asList("PAUSED", "CANCELED", id);
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
        executeSql(sql, values, types);
    }

    /**
     * The caller names the table; the error, if any, is stored as text in fstack_trace next to the
     * new state.
     */
    public static void setEntryState(String table, long entryid, String state, Throwable err) {
        String sql = "UPDATE " + table + " SET fstate=?, fstack_trace = ? WHERE fentryid=?";
        List<Object> values = Arrays.asList(state, StringUtil.toString(err), entryid);
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
        executeSql(sql, values, types);
    }

    private static boolean executeSql(String sql, List<Object> values, List<Integer> types) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // True only when exactly one row changed; the callers in this class ignore the result.
            return DbUtil.executeUpdate(cn, sql, values, types) == 1;
        } finally {
            DbUtil.close(cn, true);
        }
    }
}
