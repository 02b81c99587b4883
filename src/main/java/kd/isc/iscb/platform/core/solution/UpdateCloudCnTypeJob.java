package kd.isc.iscb.platform.core.solution;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Refreshes the shared connection types from the public resource service. It fetches the list of
 * shared types, marks each one as a local connection type record keyed by its remote id, and
 * imports it. Each record's failure is counted and logged without stopping the rest. The counters
 * and the current label feed the progress and summary methods.
 */
public class UpdateCloudCnTypeJob implements Job {
    private final static Log LOGGER = LogFactory.getLog(UpdateCloudCnTypeJob.class);

    private static final String SYSTEM = "isc-iscb-platform-core";

    /**
     * Shared factory instance returned by getFactory.
     */
    public static final UpdateCloudCnTypeJobFactory FACTORY = new UpdateCloudCnTypeJobFactory();

    public UpdateCloudCnTypeJob(String title, String param) {
        this.title = title;
        this.param = param;
    }

    private final String param;
    private final String title;

    /**
     * Starts at 1 and is replaced by the fetched list size once run has loaded the list.
     */
    private volatile int total = 1;
    private final AtomicInteger success = new AtomicInteger(0);
    private final AtomicInteger failed = new AtomicInteger(0);

    /**
     * Label of the connection type being imported, shown as the progress message.
     */
    private String current;

    @Override
    public String getParam() {
        return param;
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
    public String getJobSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("总数：%1$s；成功：%2$s","UpdateCloudCnTypeJob_0",SYSTEM,new Object[0]), total, success));
        if (failed.get() > 0) {
            sb.append('；').append(String.format(ResManager.loadKDString("失败：%s","UpdateCloudCnTypeJob_2",SYSTEM,new Object[0]), failed));
        }
        return sb.toString();
    }

    @Override
    public Progress getRealtimeProgress() {

        // Completed is success plus failed, so it reaches total once every fetched record has been
        // tried.
        int completed = success.get() + failed.get();
        return new Progress(total, completed, current);
    }

    @Override
    public void run() {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        // Asks the service for shared connection types only.
        params.put("kdec_is_shared", "1");
        List<Map<String, Object>> typeList = PublicResourceUtil.queryListByGet("kapi/v2/kdec/iscb/isc_connection_type/query_connection_type_list", params);
        total = typeList.size();
        for (Map<String, Object> data : typeList) {
            current = String.format(ResManager.loadKDString("云资源更新：连接类型（%s）","UpdateCloudCnTypeJob_6",SYSTEM,new Object[0]), data.get("number"));
            try {
                // The remote id becomes the record id, so a type that already exists is matched by
                // that id.
                data.put("$id", data.get("id"));
                data.put("$entityname", "isc_connection_type");
                // The record is flagged as not a reference.
                data.put("$isref", Boolean.FALSE);
                String s = Json.toString(data);
                ImportDynamicObject.innerImport(s);
                success.incrementAndGet();
            } catch (Exception e) {
                failed.incrementAndGet();
                LOGGER.error("UpdateCloudCnTypeJob,更新云端连接类型[" + data.get("name") + "]失败。" + StringUtil.getCascadeMessage(e), e);
            }
        }
    }

    @Override
    public long getOwnerId() {
        // The owner id comes from a fixed string, so every instance of this job has the same
        // owner.
        return Math.abs(Hash.mur64("UpdateCloudCnTypeJob".getBytes(StandardCharsets.UTF_8)));
    }
}
