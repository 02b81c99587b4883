package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.servicehelper.permission.PermissionServiceHelper，用户的功能权限，来自宿主实体 perm_userbizapp（用户 user、应用 bizapp）。 */
public class PermissionServiceHelper {

    /** 用户有权使用的应用 id。 */
    public static List<String> getUserBizApps(long userId) {
        List<String> apps = new ArrayList<String>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userbizapp", "bizapp",
                new QFilter[]{new QFilter("user", "=", userId)})) {
            String app = row.getString("bizapp");
            if (app != null && !apps.contains(app)) {
                apps.add(app);
            }
        }
        return apps;
    }
}
