/*
 * Reads a source record's primary-key value, using the key name that the transformer supplies. It
 * also builds a combined identifier from the transformer's ssid and that value.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions.util;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.except.IscBizException;

/**
 *
 * ParamUtil 参数工具类
 *
 */
public class ParamUtil {

    public static Object getSoid(DataCopyTransformer param, Map<String, Object> src) {
        // 获取源单主键
        String pk = param.getSourcePrimaryKey();
        // 获取源单主键值
        Object soid = src.get(pk);
        // A missing key value raises an IscBizException naming the key instead of returning null,
        // so neither method ever yields a null soid.
        if (soid == null) {
            throw new IscBizException(
                    String.format(ResManager.loadKDString("源单没有提供主键（%s）值！", "ParamUtil_2", "isc-iscb-platform-core", new Object[0]), pk));
        }
        return soid;
    }

    public static String getSsidPlusSoid(DataCopyTransformer param, Map<String, Object> src) {
        Object soid = getSoid(param, src);
        // For example, ssid "12" and soid 345 give "12,345".
        return param.getSsid() + "," + soid;
    }
}
