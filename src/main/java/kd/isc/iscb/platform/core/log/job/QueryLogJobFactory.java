/*
 * Maps the QUERY_LOG type to QueryLogJob and rebuilds a job from its stored title and parameter
 * string, with no page cache.
 */
package kd.isc.iscb.platform.core.log.job;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 查询日志批量任务工厂类
 *
 */
public class QueryLogJobFactory implements JobFactory {

    @Override
    public String getType() {
        return "QUERY_LOG";
    }

    @Override
    public Job restore(String title, String param) {
        return new QueryLogJob(param, title);
    }

}
