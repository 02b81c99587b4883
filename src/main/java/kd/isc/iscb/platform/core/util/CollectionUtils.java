/*
 * Null-tolerant emptiness checks and conversions of arrays, collections and single values into
 * List, Set, a bounded string, or a key/value Map. toString cuts lists, arrays and sets to their
 * first limit elements through copyArray before printing them.
 */
package kd.isc.iscb.platform.core.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

public class CollectionUtils {

    /**
     * A null array counts as empty, as do null collections and null maps in the overloads below.
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Collection<?> collecton) {
        return collecton == null || collecton.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * 都转list返回
     * @param data 数组或者集合
     * @return 集合
     **/
    @SuppressWarnings("unchecked")
    public static List toList(Object data) {
        // Null is rejected with a localized message, not turned into an empty list.
        if (data == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("输入参数data为空，无法转为list对象!", "CollectionUtils_0", "isc-iscb-platform-core"));
        }
        if (data instanceof List) {
            // An existing List is returned as is, so later changes to it are visible to the
            // caller.
            return ((List) data);
        } else if (data instanceof Collection) {
            // Other collections are copied in their iteration order.
            return new ArrayList((Collection) data);
        } else if (data instanceof Object[]) {
            // Arrays.asList gives a fixed-size view backed by the array. A primitive array such as
            // int[] is not an Object[], so it falls through to the single-element case.
            return Arrays.asList((Object[]) data);
        }
        // Any other value becomes an immutable one-element list.
        return Collections.singletonList(data);
    }

    /**
     * 都转set
     * @param data 数组或者集合
     * @return 集合
     **/
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Set toSet(Object data) {
        if (data == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("输入参数data为空，无法转为Set对象!", "CollectionUtils_1", "isc-iscb-platform-core"));
        }
        // An existing Set is returned as is; other collections and Object arrays are copied into a
        // new HashSet, which drops duplicates and order.
        if (data instanceof Set) {
            return (Set) data;
        }
        if (data instanceof Collection) {
            return new HashSet((Collection) data);
        }
        if (data instanceof Object[]) {
            return new HashSet(Arrays.asList((Object[]) data));
        }
        // Any other value becomes an immutable one-element set.
        return Collections.singleton(data);
    }

    /**
     * 此方法要注意，list，array的toString是对象的toString，而不是JSON
     * @param data 数组或者集合
     * @return 字符串
     **/
    public static String toString(Object data) {
        return toString(data, Integer.MAX_VALUE);
    }

    /**
     * Lists, arrays and sets print at most limit elements through Arrays.toString, so list [1,2,3]
     * with limit 2 gives "[1, 2]". Maps print as fastjson JSON with no limit, and null prints as
     * "null".
     */
    public static String toString(Object data, int limit) {
        if (data == null) {
            return "null";
        }
        if (data instanceof List) {
            List<?> list = (List<?>) data;
            Object[] b = copyArray(list.toArray(), limit);
            return Arrays.toString(b);
        } else if (data instanceof Object[]) {
            Object[] b = copyArray((Object[]) data, limit);
            return Arrays.toString(b);
        } else if (data instanceof Set) {
            Set<?> set  = (Set<?>) data;
            Object[] b = copyArray(set.toArray(), limit);
            return Arrays.toString(b);
        } else if (data instanceof Map) {
            return JSON.toJSONString(data);
        } else {
            return data.toString();
        }
    }

    /**
     * A negative limit throws. When limit is at least the length, the same array is returned
     * uncopied. Otherwise the first limit elements are copied, and limit 0 gives an empty array.
     */
    public static Object[] copyArray(Object[] array, int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("限制数值不能为负值：%s", "CollectionUtils_4", "isc-iscb-platform-core"), limit));
        }
        if (limit >= array.length) {
            return array;
        }
        int length = Math.min(limit, array.length);
        Object[] b = new Object[length];
        System.arraycopy(array, 0, b, 0, length);
        return b;
    }

    /**
     * 使用方式：toMap(k, v, k, v, ...)
     * @param args key1 + value1 + key2 + value2 + ...
     **/
    public static Map<Object, Object> toMap( Object... args) {
        // No arguments or a null array give an immutable empty map. An odd count throws. A
        // repeated key keeps its last value, so toMap("a",1,"a",2) gives {a=2}.
        if (args == null || args.length == 0) {
            return Collections.emptyMap();
        }
        int length = args.length;
        if (length % 2 != 0) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("Map构造参数应为偶数个，当前个数为:%s", "CollectionUtils_5", "isc-iscb-platform-core"), length));
        }

        Map<Object, Object> map = new HashMap<>(length);
        for (int i = 0; i < args.length; i += 2) {
            Object key = args[i];
            Object value = args[i + 1];
            map.put(key, value);
        }
        return map;
    }

}
