/*
 * Registers PullJob under type BACKUP_PULL_JOB with owner entity isc_res_backup_task, and rebuilds
 * a job from its saved title and param.
 */
package kd.isc.iscb.platform.core.resource.backup;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class PullJobFactory implements JobFactory {

    @Override
    public String getType() {
        return "BACKUP_PULL_JOB";
    }

    @Override
    public String getOwnerEntity() {
        return "isc_res_backup_task";
    }

    @Override
    public Job restore(String title, String param) {
        return new PullJob(title, param);
    }
}
