/*
 * Turns an integration API record into an openapi_customapi record and saves it.
 * buildApiServiceAndSave fills the fixed service settings, copies web-service fields through
 * appendBaseInfo, then asks the subclass for body entries before response entries. Subclasses rely
 * on that order because their makeBodyEntries loads state that makeRespEntries reads.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.constant.ApiDefType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.api.openapi.OpenApiBuilder;
import kd.isc.iscb.platform.core.util.CommonUtil;

/**
 * 对象转API
 *
 */
public abstract class OpenApiVersion2Builder implements OpenApiBuilder {

    /**
     * Every generated API is routed to the route method of this one dispatcher class instead of to
     * a class of its own.
     */
    protected static final String DISPATCHER_CLASS_NAME = "kd.isc.iscb.platform.core.api.OpenApiVersion2Dispatcher";
    protected static final String DISPATCH_METHOD = "route";

    @Override
    public DynamicObject buildApiServiceAndSave(DynamicObject iscApi) {
        DynamicObject svc = BusinessDataServiceHelper.newDynamicObject("openapi_customapi");

        String openApiNumber = getOpenApiNumber(iscApi);
        svc.set("number", openApiNumber);
        // The URL path ends with the API number, so number ABC gives /v2/iscb/route/ABC.
        svc.set("urlformat", "/v2/iscb/route/" + openApiNumber);
        svc.set("name", iscApi.getString("name"));
        svc.set("appid", "TV3/VDJ86RC");
        svc.set("apiservicetype", 2);
        svc.set("enable", 1);
        svc.set("status", "C");
        svc.set("httpmethod", 1);
        svc.set("creator", 1);
        // createtime and modifytime each read the clock separately, so they can differ slightly.
        svc.set("createtime", new Timestamp(System.currentTimeMillis()));
        svc.set("modifier", 1);
        svc.set("version", "2");
        svc.set("modifytime", new Timestamp(System.currentTimeMillis()));
        svc.set("classname", DISPATCHER_CLASS_NAME);
        svc.set("methodname", DISPATCH_METHOD);
        svc.set("customsort", 1338403334104677376L);
        svc.set("apideftype", ApiDefType.WSDL.getCode());

        appendBaseInfo(svc, iscApi);
        svc.set("bodyentryentity", makeBodyEntries(svc, iscApi));
        svc.set("respentryentity", makeRespEntries(svc, iscApi));

        // 保存OpenAPI
        OperationResult result = OperationServiceHelper.executeOperate("save", "openapi_customapi", new DynamicObject[]{svc}, CommonUtil.getSkipPermissionOption());
        CommonUtil.check(result);
        return svc;
    }

    /**
     * Each web-service property is copied only when the API record has it and is set to null
     * otherwise; wsmethodname is set to the API number only if the service record defines that
     * property.
     */
    protected void appendBaseInfo(DynamicObject svc, DynamicObject api){
        svc.set("namespace", api.containsProperty("namespace") ? api.get("namespace") : null);
        svc.set("wsinputparam", api.containsProperty("wsinputparam") ? api.get("wsinputparam") : null);
        svc.set("wsoutputparam", api.containsProperty("wsoutputparam") ? api.get("wsoutputparam") : null);
        if (svc.containsProperty("wsmethodname")) {
            svc.set("wsmethodname", api.get("number"));
        }
    }

    protected abstract DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api);

    protected abstract DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api);


}
