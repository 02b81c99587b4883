package kd.bos.form;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的页面缓存接口 kd.bos.form.IPageCache：一个页面的字符串键值。 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
