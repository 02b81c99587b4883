/*
 * Restores ClearAllSolutionJob for the job type "CLEAR_ALL_SOLUTION". restore ignores both title
 * and param because the job keeps no state.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class ClearAllSolutionJobFactory implements JobFactory {
    @Override
    public String getType() {
        return "CLEAR_ALL_SOLUTION";
    }

    @Override
    public Job restore(String title, String param) {
        return new ClearAllSolutionJob();
    }
}
