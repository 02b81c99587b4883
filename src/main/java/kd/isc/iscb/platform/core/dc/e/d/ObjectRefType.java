/*
 * Checks values for reference fields. A single null, number or character sequence is returned as
 * is. A collection is accepted only if every element is one of those, and anything else is
 * rejected.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

public class ObjectRefType implements DataType {
    public static final DataType INS = new ObjectRefType();

    @Override
    public Object narrow(Object outerValue) {
        if (isValid(outerValue)) {
            return outerValue;
        }

        // Elements are copied into a new ArrayList, so a Set of IDs comes back as a List: [1, "2",
        // null] is kept, but [1, new Object()] fails.
        if (outerValue instanceof Collection) {
            List<Object> r = new ArrayList<Object>();
            for (Object x : (Collection<?>) outerValue) {
                if (isValid(x)) {
                    r.add(x);
                } else {
                    // The message shows the whole collection, not just the element that failed.
                    throw new IscBizException(String.format(ResManager.loadKDString("非法的单据ID，值是：%s", "ObjectRefType_1", "isc-iscb-platform-core",new Object[0] ), outerValue));
                }
            }
            return r;
        }

        throw new IscBizException(String.format(ResManager.loadKDString("非法的单据ID，值是：%s", "ObjectRefType_1", "isc-iscb-platform-core",new Object[0] ), outerValue));
    }

    private boolean isValid(Object value) {
        // Null counts as a valid reference, both alone and inside a collection.
        return value == null || value instanceof Number || value instanceof CharSequence;
    }

    @Override
    public Object forSave(Object innerValue) {
        return innerValue;
    }

    public Object forJson(Object innerValue) {
        return innerValue;
    }
}
