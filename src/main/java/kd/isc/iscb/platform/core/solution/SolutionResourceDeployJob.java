/*
 * Runs a solution-resource deploy through the inherited import job, and adds only its factory and
 * a localized summary of the inherited counters.
 */
package kd.isc.iscb.platform.core.solution;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.imp.AbstractResourceImportJob;
import kd.isc.iscb.platform.core.job.JobFactory;

public class SolutionResourceDeployJob extends AbstractResourceImportJob {
    public static final JobFactory FACTORY = new SolutionResourceDeployJobFactory();

    public SolutionResourceDeployJob(long id, String title) {
        super(id,title);
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public String getJobSummary() {
        // The summary always has the total and success line followed by a newline. The failed line
        // and the omitted line are added only when their counter is above zero, and only the
        // omitted line is preceded by its own newline. Example: total 5, success 3, failed 2,
        // omitted 0 gives two lines, the second pointing to the failed resources.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("总数：%1$s；成功：%2$s；", "SolutionResourceDeployJob_1", "isc-iscb-platform-core", new Object[0]), new Object[]{this.total, this.success}));
        sb.append('\n');
        if (failed.get() > 0) {
            sb.append(String.format(ResManager.loadKDString("失败：%s，请选择失败状态的资源查看详情。", "SolutionResourceDeployJob_2", "isc-iscb-platform-core", new Object[0]), new Object[]{this.failed}));
        }

        if (omitted.get() > 0) {
            sb.append('\n');
            sb.append(String.format(ResManager.loadKDString("忽略：%1$s，请选择忽略状态的资源查看详情。", "SolutionResourceDeployJob_3", "isc-iscb-platform-core", new Object[0]), new Object[]{this.omitted}));
        }

        return sb.toString();
    }

}
