/*
 * Checks that MetaSchemaAccessor refuses methods an object's type does not allow, such as writing
 * to a view, reading a structure or executing a table.
 */
package kd.isc.iscb.platform.core.meta;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;

/**
 * 集成对象按其类型只允许相应的测试方法：视图只读，结构不能测试。
 */
public class MetaSchemaAccessorTest extends HostTestBase {

    @Test
    public void methodsNotSupportedByTheTypeAreRefused() {
        // Each pair is a type and a method that type must refuse.
        for (String[] c : new String[][] { { "VIEW", "WRITE" }, { "STRUCT", "READ" }, { "TABLE", "EXECUTE" } }) {
            DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
            meta.set("type", c[0]);
            Exception e = assertThrows(UnsupportedOperationException.class, () -> MetaSchemaAccessor.run(meta,
                    MetaSchemaAccessor.Method.valueOf(c[1]), new HashMap<String, Object>(), null));
            // The exception message must name the refused method.
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
    }
}
