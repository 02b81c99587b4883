/*
 * Seeds the source and target tables so that one pair shares only a number, one pair shares only a
 * name, and one source row has no partner. It then syncs both tables into basic data and runs
 * auto-mapping for a new mapping rule. The outcome is checked through the mapping log and through
 * the rule test call.
 */
package kd.isc.iscb.platform.core.syndata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 值映射自动匹配（后台任务 MapDataJob）：按编码、再按名称把源基础数据匹配到目标基础数据，生成人工映射规则可用的匹配结果；
 * 匹配不上的源数据计入日志提示。
 */
public class MapDataJobTest extends HostTestBase {

    @Test
    public void sourceBasicDataIsMatchedByNumberThenName() throws Exception {
        DcFixture f = new DcFixture();
        f.srcRow(1, "M01", "Apple", null);
        f.srcRow(2, "M02", "Pear", null);
        f.srcRow(3, "M03", "Plum", null);
        // Target 100 shares only the number M01 with source 1, and target 200 shares only the name
        // Pear with source 2, so each pairing rests on a single matching key; source 3 matches
        // nothing.
        DcFixture.sql("insert into " + f.tarTable + " values (100, 'M01', 'Other', null), (200, 'Z09', 'Pear', null)");
        // Both tables are synced into basic data first, since the mapping pairs source basic data
        // with target basic data.
        SyncDataJobTest.sync(SyncDataJobTest.baseSchema(f, f.srcMeta));
        SyncDataJobTest.sync(SyncDataJobTest.baseSchema(f, f.tarMeta));
        DynamicObject rule = f.rule("A", "mapping", null);

        SyncBaseDataTask.autoMapData(rule.getLong("id"));
        String log = SyncDataJobTest.awaitLog(new QFilter("mapping_rule", "=", rule.getPkValue()));
        // Status 2 marks a finished log, and the message must mention 1, the count of unmatched
        // source rows (row 3).
        assertTrue(log.startsWith("2:") && log.contains("1"), log);

        assertEquals("100", ValueConversionRuleFactory.test(rule.getLong("id"), "1"));
        assertEquals("200", ValueConversionRuleFactory.test(rule.getLong("id"), "2"));
        // Row 3 got no mapping, so the rule test throws instead of returning a target.
        assertThrows(IscBizException.class, () -> ValueConversionRuleFactory.test(rule.getLong("id"), "3"));
    }
}
