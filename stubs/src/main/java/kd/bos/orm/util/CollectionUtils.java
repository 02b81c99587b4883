package kd.bos.orm.util;

import java.util.Collection;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.orm.util.CollectionUtils，集合判空。 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
