package kd.bos.form.control;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.form.control.UrlUtil，读取 URL 中的参数。 */
public class UrlUtil {

    /** 返回 URL 查询串中名为 name 的参数（已解码），没有时返回 null。 */
    public static String getParam(String url, String name) {
        int q = url.indexOf('?');
        if (q < 0) {
            return null;
        }
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                try {
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }
}
