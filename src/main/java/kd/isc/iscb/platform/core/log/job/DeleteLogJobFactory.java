/*
 * Maps the DELETE_LOG type to DeleteLogJob and rebuilds a job from its stored title and parameter
 * string, with no page cache.
 */
package kd.isc.iscb.platform.core.log.job;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 清理日志批量工厂类
 *
 */
public class DeleteLogJobFactory implements JobFactory {

    @Override
    public String getType() {
        return "DELETE_LOG";
    }

    @Override
    public Job restore(String title, String param) {
        return new DeleteLogJob(param, title);
    }
}
