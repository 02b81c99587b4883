/*
 * Checks field auto-mapping between two saved metadata schemas. meta builds a TABLE schema from
 * name/label pairs. The test runs AutoMapProcess with the LongestCommonSubsquence measure and a
 * 0.6 threshold, turns the resulting items into a target-to-source name map, and checks one field
 * matched by name, one by label, one by similarity and one left unmatched.
 */
package kd.isc.iscb.platform.core.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.mapping.bean.FieldMappingItem;

/**
 * 字段自动映射：目标字段按标识、再按名称、最后按标识相似度（不低于匹配率）找源字段，找不到的留空。
 */
public class AutoMapProcessTest extends HostTestBase {

    /**
     * Arguments alternate property name then label, so an odd count reads past the array end.
     * Every property is typed string. The nanoTime-based number keeps schemas from different runs
     * apart.
     */
    static long meta(String... nameLabels) {
        DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        String number = "t2map" + System.nanoTime();
        meta.set("number", number);
        meta.set("name", number);
        meta.set("type", "TABLE");
        DynamicObjectCollection props = meta.getDynamicObjectCollection("prop_entryentity");
        for (int i = 0; i < nameLabels.length; i += 2) {
            DynamicObject p = props.addNew();
            p.set("prop_name", nameLabels[i]);
            p.set("prop_label", nameLabels[i + 1]);
            p.set("data_type", "string");
        }
        SaveServiceHelper.save(new DynamicObject[] { meta });
        return meta.getLong("id");
    }

    @Test
    public void targetFieldsAreMatchedByNameLabelOrSimilarity() {
        long src = meta("fnumber", "Code", "fname", "Title", "customer_code", "Customer", "zz", "Misc");
        long tar = meta("fnumber", "Number", "title", "Title", "customer_cd", "Cust", "qqqqqq", "Other");
        List<FieldMappingItem> items = new AutoMapProcess(src, tar, "LongestCommonSubsquence", 0.6).handle();
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (FieldMappingItem i : items) {
            // An unmatched target maps to null, which is why getSrcProp is checked before reading
            // its name.
            map.put(i.getTarProp().getName(), i.getSrcProp() == null ? null : i.getSrcProp().getName());
        }
        // The names are identical, so this match is by name.
        assertEquals("fnumber", map.get("fnumber"));
        // The names differ but both labels are "Title", so this match is by label.
        assertEquals("fname", map.get("title"));
        // Neither name nor label matches, so "customer_cd" reaches "customer_code" only through
        // similarity at or above 0.6.
        assertEquals("customer_code", map.get("customer_cd"));
        // "qqqqqq" shares nothing usable with any source name, so it stays unmapped.
        assertNull(map.get("qqqqqq"), map.toString());
    }
}
