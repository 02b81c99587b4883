/*
 * Scheduler task that runs one configured API call on a timer. It reads the "apiTriggerId"
 * parameter and loads that isc_call_api_by_timer record, then builds an ApiInfo from its API type,
 * API id, caller id and script. It invokes the ApiInfo with an empty parameter map.
 */
package kd.isc.iscb.platform.core.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.ApiInfo;
import kd.isc.iscb.util.dt.D;

public class ApiTimerTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        long apiTriggerId = D.l(map.get("apiTriggerId"));
        try {
            ApiInfo apiInfo = getApiInfo(apiTriggerId);
            Map<String, Object> params = new HashMap<String, Object>();
            apiInfo.invoke(params);//执行API
        } catch (Exception e) {
            throw new KDException(e,
                    new ErrorCode("iscb", ResManager.loadKDString("API调度定时启动异常", "ApiTimerTask_0", "isc-iscb-platform-core", new Object[0])), new Object[0]);
        }
    }

    private ApiInfo getApiInfo(long apiTriggerId) {

        DynamicObject apiByTimer = BusinessDataServiceHelper.loadSingle(apiTriggerId, "isc_call_api_by_timer");
        String apiType = apiByTimer.getString("api_type");               //API类型
        long apiId = apiByTimer.getLong("api_id");                       //API信息
        long callerId = apiByTimer.getLong("caller_id");                 //API调用方
        String scriptStr = D.s(apiByTimer.get("format_script_tag"));     //脚本标签
        // The tagged script wins; the plain format_script field is read only when D.s gives null
        // for the tag.
        if (scriptStr == null) {                                         //若脚本标签为空
            scriptStr = D.s(apiByTimer.get("format_script"));            //脚本
        }
        return new ApiInfo(apiType, apiId, callerId, scriptStr);
    }
}
