package kd.bos.servicehelper.parameter;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.servicehelper.parameter.SystemParamServiceHelper，
 * 应用参数存在宿主实体 bos_sysparameter：一行一个应用（appid）和组织（orgid），data 为参数名 -> 值的 JSON。
 */
public class SystemParamServiceHelper {

    /** 该应用、该组织的参数 name 的值，没有设置时为 null。 */
    public static Object loadAppParameterFromCache(AppParam param, String name) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_sysparameter", "data", new QFilter[]{
                new QFilter("appid", "=", param.getAppId()), new QFilter("orgid", "=", param.getOrgId())});
        if (row == null) {
            return null;
        }
        String data = row.getString("data");
        if (data == null || data.trim().isEmpty()) {
            return null;
        }
        Map<String, Object> values = JSON.parseObject(data);
        return values.get(name);
    }
}
