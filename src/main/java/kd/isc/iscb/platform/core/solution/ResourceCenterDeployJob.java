/*
 * Import job that deploys resources picked from the resource center. It reuses the counters and
 * import run of AbstractResourceImportJob and adds its own factory and summary text.
 */
package kd.isc.iscb.platform.core.solution;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.imp.AbstractResourceImportJob;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 资源中心部署：按部署单据导入从资源中心选取的资源
 */
public class ResourceCenterDeployJob extends AbstractResourceImportJob {
    public static final JobFactory FACTORY = new ResourceCenterDeployJobFactory();

    public ResourceCenterDeployJob(long id, String title) {
        super(id, title);
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public String getJobSummary() {
        StringBuilder sb = new StringBuilder();
        // The first line shows total and success. A failure line and an omitted line follow only
        // when their counters are above zero, e.g. total 10, success 8, failed 2 gives two lines.
        sb.append(String.format(ResManager.loadKDString("资源中心部署，总数：%1$s；成功：%2$s；", "ResourceCenterDeployJob_0", "isc-iscb-platform-core"),
                this.total, this.success));
        if (failed.get() > 0) {
            sb.append('\n');
            sb.append(String.format(ResManager.loadKDString("失败：%s，请选择失败状态的资源查看详情。", "ResourceCenterDeployJob_1", "isc-iscb-platform-core"), this.failed));
        }
        if (omitted.get() > 0) {
            sb.append('\n');
            sb.append(String.format(ResManager.loadKDString("忽略：%s，请选择忽略状态的资源查看详情。", "ResourceCenterDeployJob_2", "isc-iscb-platform-core"), this.omitted));
        }
        return sb.toString();
    }
}
