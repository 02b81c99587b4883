package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.servicehelper.user.UserServiceHelper，当前用户的信息。 */
public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
