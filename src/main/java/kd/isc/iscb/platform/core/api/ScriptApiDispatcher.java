/*
 * Supplies the script-API details that AbstractApiDispatcher needs: the entity number, the
 * metadata lookup by number and validation. Validation reports problems as failed results instead
 * of exceptions. INSTANCE is the single shared instance the class exposes.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.platform.core.apic.IscApiMeta;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;

public class ScriptApiDispatcher extends AbstractApiDispatcher {

	public static final ScriptApiDispatcher INSTANCE = new ScriptApiDispatcher();

	@Override
	protected String getEntityNumber() {
		return "isc_apic_script";
	}

	@Override
	protected IscApiMeta getIscApiSchema(String number) {
		return ScriptApiMeta.getByNumber(number);
	}

	@Override
	protected ApiResult validateData(String apiNumber, DynamicObject api) {
		if (api == null) {
			return ApiResult.fail(String.format(ResManager.loadKDString("编码为：%s的自定义API不存在", "ScriptApiDispatcher_3", "isc-iscb-platform-core", new Object[0]), apiNumber));
		}

		// Compares enable to the string "1", so any other value or type counts as disabled.
		if (!"1".equals(api.get("enable"))) {
			return ApiResult.fail(ResManager.loadKDString("自定义API已禁用，禁止访问", "ScriptApiDispatcher_2", "isc-iscb-platform-core", new Object[0]));
		}

		return ApiResult.success(null);
	}

}
