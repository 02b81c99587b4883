/*
 * Creates one rule of each type through the fixture and checks each through the test entry point,
 * which takes a rule id and an input value. A rule whose result is empty must throw until a
 * default value is saved through the save operation.
 */
package kd.isc.iscb.platform.core.vc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.dc.DcFixture;

/**
 * 值转换规则（界面“测试”按规则ID与参数值执行）：人工映射、脚本、SQL、Java 四类规则；
 * 结果为空时报错，保存默认值后（保存操作刷新规则缓存）取默认值。
 */
public class ValueConversionRuleFactoryTest extends HostTestBase {

    @Test
    public void eachRuleTypeConvertsAValue() {
        DcFixture f = new DcFixture();
        f.srcRow(1, "N01", "Name-of-N01", null);
        DynamicObject manual = f.rule("M", "mapping", null);
        DcFixture.mappingData(manual, "a", "A-target");
        // A manual mapping returns the stored target for a matching source value, here a to
        // A-target.
        assertEquals("A-target", ValueConversionRuleFactory.test(manual.getLong("id"), "a"));

        // The script sees the input as param, so "b" gives "b-scripted".
        DynamicObject script = f.rule("S", "script", "param + '-scripted'");
        assertEquals("b-scripted", ValueConversionRuleFactory.test(script.getLong("id"), "b"));

        // #{param} takes the input and the column aliased result is returned, so N01 selects the
        // name of the row saved above.
        DynamicObject sql = f.rule("Q", "sql", "select fname as result from " + f.srcTable + " where fnumber = #{param}");
        assertEquals("Name-of-N01", ValueConversionRuleFactory.test(sql.getLong("id"), "N01"));

        // A Java rule is given by class name, and SuffixRule appends "@" plus the rule number.
        DynamicObject java = f.rule("J", "java", SuffixRule.class.getName());
        assertEquals("c@" + java.getString("number"), ValueConversionRuleFactory.test(java.getLong("id"), "c"));
    }

    @Test
    public void emptyResultUsesDefaultValueOrFails() {
        DcFixture f = new DcFixture();
        DynamicObject java = f.rule("J", "java", SuffixRule.class.getName());
        ValueConversionException e = assertThrows(ValueConversionException.class,
                () -> ValueConversionRuleFactory.test(java.getLong("id"), "none"));
        assertTrue(e.getMessage().contains(java.getString("number")), e.getMessage());

        java.set("default_value", "#{param}");
        // The save operation refreshes the rule cache per the class comment; the default #{param}
        // then yields the input itself, "none".
        OperationServiceHelper.executeOperate("save", "isc_value_conver_rule", new DynamicObject[] { java },
                OperateOption.create());
        assertEquals("none", ValueConversionRuleFactory.test(java.getLong("id"), "none"));
    }
}
