/*
 * Background job that deletes every record of the local solution package bill. It is restored
 * through FACTORY and carries an empty parameter string. run loads all record ids, removes them
 * with one delete operation and logs the count. Any failure is logged rather than rethrown, so
 * callers never see an exception from run.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.misc.StringUtil;

public class ClearAllSolutionJob implements Job {
    private static Log logger = LogFactory.getLog(ClearAllSolutionJob.class);

    @Override
    public String getParam() {
        return "";
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public void run() {
        try {
            String tenantId = RequestContext.get().getTenantInfo().getId();
            // The tenant whose id is "resource" is skipped, so nothing is loaded or deleted there.
            if ("resource".equals(tenantId)) {
                return;
            }
            // Only the id field is loaded, with no filter, so the id list covers every record of
            // the entity.
            DynamicObject[] objects = BusinessDataServiceHelper.load(Consts.ISC_SOLUTION_CENTER, "id", null);
            List<Object> idList = new ArrayList<>(objects.length);
            for (DynamicObject o : objects) {
                idList.add(o.get("id"));
            }
            OperationServiceHelper.executeOperate("delete", Consts.ISC_SOLUTION_CENTER, idList.toArray());
            logger.info("清空本地方案包列表成功:" + idList.size() + "个");
        } catch (Throwable t) {
            logger.error("清空本地方案包列表发生异常:" + StringUtil.getCascadeMessage(t));
        }
    }
    /**
     * Shared factory instance returned by getFactory; it rebuilds this job from its type name.
     */
    public static final ClearAllSolutionJobFactory FACTORY = new ClearAllSolutionJobFactory();
}
