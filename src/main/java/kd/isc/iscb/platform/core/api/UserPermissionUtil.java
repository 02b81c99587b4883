/*
 * Throws a business exception naming the current user's id unless the user's business apps include
 * the same application id used when registering the service flow API service.
 */
package kd.isc.iscb.platform.core.api;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.isc.iscb.util.dt.D;

public class UserPermissionUtil {

    public static void checkUserPermission() {
        long userId = D.l(RequestContext.get().getUserId());
        List<String> userBizApps = PermissionServiceHelper.getUserBizApps(userId);
        if (!userBizApps.contains("TV3/VDJ86RC")) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("人员id为：%s 的用户不具备集成云业务操作权限！", "UserPermissionUtil_2",
                            "isc-iscb-platform-core", new Object[0]), userId));
        }
    }

}
