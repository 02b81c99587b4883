/*
 * Tests a background job that searches resource content for a keyword. rule() saves
 * value-conversion rules whose SQL and script fields may hold a unique keyword. run() submits the
 * search job through JobEngine and polls it until it ends. results() reads every row of the result
 * table, with no filter, ordered by resource id. The second test relies on each run replacing the
 * earlier rows rather than adding to them.
 */
package kd.isc.iscb.platform.core.content.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.platform.core.content.SearchUtil;

/**
 * 内容搜索——后台任务在各类资源的脚本、SQL等内容中查找关键词，把命中项写入搜索结果表。
 */
public class ContentSearchJobFactoryTest extends HostTestBase {

    static long rule(String type, String sql, String script) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_value_conver_rule");
        // The nanoTime suffix keeps rule numbers distinct across calls and across repeated test
        // runs.
        o.set("number", "t1_vc_" + System.nanoTime());
        o.set("name", "vc");
        o.set("rule_type", type);
        o.set("sql_tag", sql);
        o.set("isc_script_tag", script);
        SaveServiceHelper.save(new DynamicObject[] {o});
        // The id is read after save; it is the value the search later reports in the fresource
        // column.
        return o.getLong("id");
    }

    static JobState run(String metaType, String keyword) throws InterruptedException {
        // metaType limits the search to one resource type; null searches every type, as the second
        // test uses it.
        Job job = ContentSearchJobFactory.createJob(System.nanoTime(), "search " + keyword, "page1", metaType, keyword);
        long id = JobEngine.submit(job);
        JobState s = null;
        // Polls at most 200 times, 50 ms apart, so about 10 seconds, and stops early on COMPLETE
        // or FAILED. On timeout s keeps the last state seen and the assertion below fails.
        for (int i = 0; i < 200; i++) {
            s = JobEngine.getProgress(id, false).getState();
            if (s == JobState.COMPLETE || s == JobState.FAILED) {
                break;
            }
            Thread.sleep(50);
        }
        // The detailed progress description becomes the failure message, so a FAILED job shows its
        // reason.
        assertEquals(JobState.COMPLETE, s, JobEngine.getProgress(id, true).getDescription());
        return s;
    }

    static List<DataRow> results() {
        // There are no bind parameters. Ordering by fresource is what lets the first test expect
        // the earlier-created rule in the first row.
        return SearchUtil.query("SELECT fresource, flocation FROM t_isc_content_search ORDER BY fresource",
                Arrays.<Object> asList(), Arrays.<Integer> asList());
    }

    @Test
    public void searchFindsKeywordInRuleScriptsAndSql() throws Exception {
        // A fresh keyword per test, so rules left behind by other tests never match.
        String kw = "kw" + System.nanoTime();
        long inScript = rule("script", "select '" + kw + "'", "return 'x';" + kw);
        long inSql = rule("sql", "select '" + kw + "' from t", null);
        rule("script", "select 1", "return 1;"); // 不含关键词
        rule("sql", null, "return '" + kw + "';"); // SQL规则只查SQL内容
        run("isc_value_conver_rule", kw);
        List<DataRow> rows = results();
        // Two rows, not three. The script rule holds the keyword in both its SQL and its script
        // yet yields a single row. The SQL rule's script is not searched.
        assertEquals(2, rows.size());
        assertEquals(inScript, ((Number) rows.get(0).get("fresource")).longValue());
        assertEquals(inSql, ((Number) rows.get(1).get("fresource")).longValue());
    }

    @Test
    public void searchOverAllResourceTypesReplacesLastResults() throws Exception {
        String kw = "kw" + System.nanoTime();
        long id = rule("script", null, "'" + kw + "'");
        // A null type searches all resource types.
        run(null, kw);
        assertEquals(1, results().size());
        assertEquals(id, ((Number) results().get(0).get("fresource")).longValue());
        // A keyword that matches nothing must leave the table empty, which proves the earlier row
        // was cleared.
        run(null, "nothing-matches-" + kw);
        assertEquals(0, results().size());
    }
}
