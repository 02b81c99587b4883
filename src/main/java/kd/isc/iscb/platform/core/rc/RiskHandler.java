/*
 * Contract for a risk check that turns a RiskItem into CheckResult rows. Besides check, the
 * defaults provide the detail type, optional risk info and view parameters, and a query helper
 * that runs SQL on the ISCB connection and maps each row through getCheckResult.
 */
package kd.isc.iscb.platform.core.rc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public interface RiskHandler {
    List<CheckResult> check(RiskItem riskItem);

    default String getDetailType() {
        return "showDetail";
    }

    default RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        return null;
    }

    default Map<String, Object> getViewDetailParams(String id) {
        return null;
    }

    /**
     * Runs the SQL with no parameters and returns one CheckResult per row; the connection is
     * closed in finally even if the query or mapping throws.
     */
    default List<CheckResult> query(String sql, RiskItem riskItem) {
        Connection cn = null;
        try {
            cn = TX.getConnection("ISCB", true);
            List<DataRow> rows = DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
            List<CheckResult> list = new ArrayList<>(rows.size());
            for (DataRow row : rows) {
                list.add(getCheckResult(row, riskItem));
            }
            return list;
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * Expects the columns fid, fnumber and fname in the row; a null number or name becomes an
     * empty string, and the entity name comes from the risk item rather than the row.
     */
    default CheckResult getCheckResult(DataRow row, RiskItem riskItem) {
        CheckResult checkResult = new CheckResult();
        checkResult.setResourceId(D.l(row.get("fid")));
        checkResult.setEntityName(riskItem.getEntity());
        String number = D.s(row.get("fnumber"));
        checkResult.setResourceNumber(number == null ? "" : number);
        String fname = D.s(row.get("fname"));
        checkResult.setResourceName(fname == null ? "" : fname);
        checkResult.setRiskItem(riskItem);
        return checkResult;
    }
}
