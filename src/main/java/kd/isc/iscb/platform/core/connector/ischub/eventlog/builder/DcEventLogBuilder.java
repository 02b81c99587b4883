/*
 * Collects the data published when a data-copy trigger event fires. The constructor captures the
 * run parameters and their chain info, and the fluent setters add source data, target data and a
 * failure. constructRequestData then assembles everything into one map, reading the fields at that
 * moment, so the setters must run first.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog.builder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ischub.EventRequest;
import kd.isc.iscb.platform.core.connector.ischub.ResourceType;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 启动方案的事件（单据执行成功/失败）：数据为执行结果、启动方案、集成方案、源单和目标单数据、错误
 */
public class DcEventLogBuilder extends AbstractEventLogBuilder {

    private final DataCopyParam param;
    private Map<String, Object> srcData;
    private Map<String, Object> tarData;
    private Throwable error;

    public DcEventLogBuilder(String triggerNumber, long triggerId, String action, DataCopyParam param,
            List<EventRequest> requestList) {
        super(ResourceType.isc_data_copy_trigger.name(), triggerNumber, triggerId, action, requestList);
        this.param = param;
        // The hub chain info carried by the run parameters becomes this builder's extendInfo.
        this.extendInfo = param.getHubExtendInfo();
    }

    public DcEventLogBuilder srcData(Map<String, Object> srcData) {
        this.srcData = srcData;
        return this;
    }

    public DcEventLogBuilder tarData(Map<String, Object> tarData) {
        this.tarData = tarData;
        return this;
    }

    public DcEventLogBuilder error(Throwable error) {
        this.error = error;
        return this;
    }

    @Override
    public Map<String, Object> constructRequestData() {
        DynamicObject execution = param.getExecution();
        // Without an execution record the map starts empty with room for the fixed keys; otherwise
        // it starts from the execution's base info.
        Map<String, Object> data = execution == null ? new HashMap<String, Object>(8) : getBaseInfo(execution);
        data.put("trigger", getBaseInfo(param.getTrigger()));
        data.put("schema", getBaseInfo(param.getSchema()));
        data.put("src_data", srcData);
        data.put("tar_data", tarData);
        if (error != null) {
            // The short message and the full StringUtil text of the error are kept separately,
            // under $error and $error_tag.
            data.put("$error", error.getMessage());
            data.put("$error_tag", StringUtil.toString(error));
        }
        return data;
    }
}
