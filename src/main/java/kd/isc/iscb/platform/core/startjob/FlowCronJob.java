/*
 * A scheduled job that runs the released service flow tied to its trigger id. It uses the same
 * JSON parameter layout, factory pattern and owner id as the other cron jobs in this package. Its
 * run wraps the work in a trace recorded as a Timer call and opens a data source connection pool
 * around the flow.
 */
package kd.isc.iscb.platform.core.startjob;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.trace.TraceTask;

public class FlowCronJob extends AbstractCronJob implements Const {

    public static final JobFactory FACTORY = new FlowCronJobFactory();

    private long id;
    private String title;

    public FlowCronJob(String expression, long count, long id, String title, long expireTime) {
        super(expression, count, expireTime);
        this.id = id;
        this.title = title;
    }

    @Override
    public String getParam() {
        Map<String, Object> param = new HashMap<String, Object>(5);
        param.put("id", id);
        param.put("schedule", getSchedule());
        param.put("title", title);
        param.put("count", getCount());
        param.put("expireTime", getExpireTime());
        return Json.toString(param);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public void run() {
        TraceStack.trace(Caller.Timer, new TraceTask() {
            @Override
            public void run() {
                // The pool is created before the flow is looked up and disposed of in finally, so
                // it is released even when the lookup or the execution throws.
                DataSourceResource.createConnectionPool();
                try {
                    // The stored id is not run directly; it is mapped to the id of the released
                    // flow, which is the one executed.
                    long flowId = ServiceFlowParser.findReleasedFlowId(id);
                    // The flow starts with no arguments and an empty map.
                    ServiceFlowEngine.createAndExecute(flowId, new Object[]{}, Collections.emptyMap());
                } finally {
                    DataSourceResource.disposeConnectionPool();
                }
            }
        });
    }

    @Override
    public long getOwnerId() {
        return id;
    }

}
