/*
 * Builds and saves an open-platform API service record for an integration API. It fills fixed
 * settings, a URL path ending in the API number, and a plugin entry naming CommonApiDispatcher.
 * The record is saved with permission checks skipped, and the built object is returned.
 */
package kd.isc.iscb.platform.core.api.openapi.v1;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.api.CommonApiDispatcher;
import kd.isc.iscb.platform.core.api.openapi.OpenApiBuilder;
import kd.isc.iscb.platform.core.util.CommonUtil;

public class OpenApiVersion1Builder implements OpenApiBuilder {

	@Override
	public DynamicObject buildApiServiceAndSave(DynamicObject iscApi) {
		DynamicObject svc = BusinessDataServiceHelper.newDynamicObject("open_apiservice");
		String openApiNumber = getOpenApiNumber(iscApi);
		svc.set("number", openApiNumber);
		svc.set("name", iscApi.getString("name"));
		svc.set("apiservicetype", 2);
		svc.set("appid", "TV3/VDJ86RC");
		svc.set("enable", 1);// Whether to enable
		svc.set("status", "C");
		svc.set("urlformat", "/app/iscb/" + openApiNumber); // Url to access the content
		svc.set("reqtype", 0);// Request type
		svc.set("httpmethod", 1);
		svc.set("contenttype", 0);
		svc.set("creator", 1);
		svc.set("createtime", new Timestamp(System.currentTimeMillis()));
		svc.set("modifier", 1);
		svc.set("modifytime", new Timestamp(System.currentTimeMillis()));
		// The description is only set when the entity type defines a property with this name, so
		// no value is set on a property the entity lacks.
		if (svc.getDataEntityType().getProperties().get("discription") != null) {
			svc.set("discription", iscApi.getString("name"));
		}
		// The plugin field holds a JSON array with one enabled entry whose ClassName is the
		// dispatcher's canonical class name.
		String plugin = "[{\"Type\":0,\"_Type_\":\"Plugin\",\"ClassName\":\"" + CommonApiDispatcher.class.getCanonicalName() +
				"\",\"Enabled\":true,\"rowKey\":null}]";
		svc.set("plugin", plugin);
		OperationResult result = OperationServiceHelper.executeOperate("save", "open_apiservice", new DynamicObject[] { svc },
				CommonUtil.getSkipPermissionOption());
		// The save result goes to CommonUtil.check before returning; svc is returned as built
		// here, not reloaded.
		CommonUtil.check(result);
		return svc;
	}

}
