/*
 * Resolves the user a timer job runs as from a setting written as name(number).
 * getNumberByExeJobUser takes the number from the last pair of parentheses, getUserIdByNumber
 * looks that number up in bos_user, and setRunJobUser stores the result in runbyuser. When the
 * setting is empty or no user matches, the current user's id is stored instead.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class TimerJobUtil {
    public static final int ZERO = 0;

    public static Long getUserIdByNumber(String jobUser) {
        if (StringUtil.isEmpty(jobUser)) {
            return null;
        }
        QFilter qFilter = new QFilter("number", "=", getNumberByExeJobUser(jobUser));
        DynamicObject bosUser = BusinessDataServiceHelper.loadSingle("bos_user", "id", new QFilter[]{qFilter});
        // Having no matching user returns null, the same as empty input, so setRunJobUser falls
        // back in both cases; a malformed string throws instead.
        if (bosUser == null) {
            return null;
        }
        return bosUser.getLong("id");
    }

    public static String getNumberByExeJobUser(String jobUser) {
        if (StringUtil.isEmpty(jobUser)) {
            return null;
        }
        int left = jobUser.lastIndexOf('(');
        int right = jobUser.lastIndexOf(')');
        // The closing parenthesis must be the last character and some text must come before the
        // opening one. For "Ann(1001)", left=3 and right=8 with length 9, which returns "1001";
        // "(1001)" fails because left is 0.
        if (left > 0 && right > 0 && right > left && right == jobUser.length() - 1) {
            return jobUser.substring(left + 1, right);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("执行用户配置信息不符合要求，要求的格式是：姓名(工号)，但实际值是：%s", "TimerJobUtil_1", "isc-iscb-platform-core"), jobUser));
        }
    }

    public static void setRunJobUser(String job_user, DynamicObject obj) {
        if (obj == null) {
            return;
        }
        Long userId = getUserIdByNumber(job_user);
        // Fallback case: the current request user becomes the run-as user.
        if (userId == null) {
            //如果用户不存在，则设置为当前用户
            obj.set("runbyuser", RequestContext.get().getCurrUserId());
        } else {
            obj.set("runbyuser", userId);
        }
    }

}
