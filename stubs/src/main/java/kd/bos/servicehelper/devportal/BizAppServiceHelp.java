package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.servicehelper.devportal.BizAppServiceHelp，表单所属应用，
 * 来自宿主实体 bos_entityobject（number、bizappid 引用 bos_devportal_bizapp）和 bos_devportal_bizapp（id、number）。
 */
public class BizAppServiceHelp {

    /** 表单所属应用的 id，表单未登记时为 null。 */
    public static String getAppIdByFormNum(String formNum) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_entityobject", "bizappid",
                new QFilter[]{new QFilter("number", "=", formNum)});
        if (row == null || row.get("bizappid") == null) {
            return null;
        }
        Object app = row.get("bizappid");
        return String.valueOf(app instanceof DynamicObject ? ((DynamicObject) app).getPkValue() : app);
    }

    /** 应用的编码，没有该应用时为 null。 */
    public static String getAppNumByAppId(String appId) {
        if (appId == null || !appId.matches("\\d+")) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bos_devportal_bizapp", "number",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(appId))});
        return row == null ? null : row.getString("number");
    }
}
