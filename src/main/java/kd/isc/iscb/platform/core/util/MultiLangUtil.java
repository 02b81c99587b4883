/*
 * Picks the text for the current request language from a Map value, falling back to the "zh_CN"
 * entry. A non-Map value is passed to D.s directly.
 */
package kd.isc.iscb.platform.core.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.dt.D;

public class MultiLangUtil {

    public static String getMultiLangValue(Object value){
        if(value instanceof Map){
            String lang = D.s(RequestContext.get().getLang());
            String result = D.s(((Map) value).get(lang));
            if(result != null){
                return result;
            }
            return D.s(((Map) value).get("zh_CN"));
        }
        return D.s(value);
    }
}
