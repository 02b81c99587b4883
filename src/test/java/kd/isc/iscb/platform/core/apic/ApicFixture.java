/*
 * Test helper that builds integration API records with unique numbers and saves them. newApi fills
 * the inputs and outputs collections from "name:type" strings without saving. scriptApi adds a
 * script to such a record and saves it. save persists any record and returns its number.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试数据：集成API（自定义脚本API、外部系统API、微服务API）。参数写作 "名称:类型"。
 */
public class ApicFixture {
    /**
     * The counter keeps numbers distinct even when two calls see the same nanoTime remainder.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * For example, prefix "t4", nanoTime 123456789012 and counter value 3 give "t456789012_3". A
     * negative nanoTime puts a minus sign after the prefix, because % keeps the sign of the
     * dividend.
     */
    public static String number(String prefix) {
        return prefix + System.nanoTime() % 100000000L + "_" + SEQ.incrementAndGet();
    }

    /**
     * The entity name comes from the caller, and the record returned has not been saved.
     */
    public static DynamicObject newApi(String entity, String[] inputs, String[] outputs) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject(entity);
        String number = number("t4");
        api.set("number", number);
        api.set("name", number);
        api.set("enable", "1");
        DynamicObjectCollection in = api.getDynamicObjectCollection("inputs");
        for (String s : inputs) {
            DynamicObject p = in.addNew();
            // An entry without ":" fails on index [1] with ArrayIndexOutOfBoundsException. The
            // whole "name:type" string becomes the description.
            p.set("input_field", s.split(":")[0]);
            p.set("input_data_type", s.split(":")[1]);
            p.set("input_description", s);
        }
        DynamicObjectCollection out = api.getDynamicObjectCollection("outputs");
        for (String s : outputs) {
            DynamicObject p = out.addNew();
            p.set("output_field", s.split(":")[0]);
            p.set("output_data_type", s.split(":")[1]);
            p.set("output_description", s);
        }
        return api;
    }

    /** 保存一个启用的脚本API，返回其编码 */
    public static String scriptApi(String script, String[] inputs, String[] outputs) {
        DynamicObject api = newApi("isc_apic_script", inputs, outputs);
        api.set("script_tag", script);
        return save(api);
    }

    /**
     * The number is read after saving, so it is the value the record was saved with.
     */
    public static String save(DynamicObject api) {
        SaveServiceHelper.save(new DynamicObject[] { api });
        return api.getString("number");
    }
}
