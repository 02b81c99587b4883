/*
 * Supplies the external-system API settings to AbstractApiDispatcher: the entity to read, the
 * metadata lookup by number, and validation of a loaded record.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.apic.IscApiMeta;

/**
 * 外部系统API服务
 */
public class ExternalApiDispatcher extends AbstractApiDispatcher {
    public static final ExternalApiDispatcher INSTANCE = new ExternalApiDispatcher();

    @Override
    protected String getEntityNumber() {
        return "isc_apic_for_external_api";
    }

    @Override
    protected IscApiMeta getIscApiSchema(String number) {
        return ExternalApiMeta.getByNumber(number);
    }

    @Override
    protected ApiResult validateData(String apiNumber, DynamicObject api) {
        // A missing record fails with its number, and a record whose enable is not "1" fails;
        // otherwise success with null data is returned.
        if (api == null) {
            return ApiResult.fail(String.format(ResManager.loadKDString("编码为：%s的外部系统API不存在", "ExternalApiDispatcher_3", "isc-iscb-platform-core"), apiNumber));
        }
        if (!"1".equals(api.get("enable"))) {
            return ApiResult.fail(ResManager.loadKDString("外部系统API已禁用，禁止访问", "ExternalApiDispatcher_2", "isc-iscb-platform-core"));
        }
        return ApiResult.success(null);
    }
}
