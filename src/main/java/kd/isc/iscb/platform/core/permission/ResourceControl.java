/*
 * Decides whether create, copy, delete and modify operations on an integration resource may go
 * ahead, returning null when allowed and a localized refusal message otherwise. Each per-operation
 * check first reads the resource's protection level, normalized by cast to DEFAULT, UNPROTECTED or
 * READ_ONLY. Read-only resources are also checked against the current request tenant through
 * differentSource. In a production environment, app parameters loaded from cache for the root org
 * can lift the restrictions. Outside production, only the source-tenant test on read-only
 * resources and the source-trace length test on modify can refuse; an unrecognized protection
 * value makes cast throw IllegalArgumentException.
 */
package kd.isc.iscb.platform.core.permission;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.misc.SystemContext;

public class ResourceControl {
    /**
     * Dispatches on the operation name; any name other than modify, copy or delete returns null,
     * meaning no restriction.
     */
    public static String checkOpPermission(String operation, DynamicObject resource) {
        switch (operation) {
            case "modify":
                return checkModifyPermission(resource);
            case "copy":
                return checkCopyPermission(resource);
            case "delete":
                return checkDeletePermission(resource);
        }
        return null;
    }

    /**
     * 【生产环境】是否允许新增集成资源
     */
    public static String checkNewPermission() {
        // Outside production creation is allowed; in production only the allow_operation switch
        // permits it.
        if (!SystemContext.isProcEnv()) {
            return null;
        }
        if (allowOperation()) {
            return null;
        }
        return ResManager.loadKDString("当前环境为生产环境，没有【新增】资源的权限：" +
                "可通过管理员用户在【公共设置】->【参数设置】->【系统参数】->【集成服务参数】打开生产环境允许新增集成资源开关。", "ResourceControl_15",
                "isc-iscb-platform-core");
    }

    /**
     * 【生产环境】是否允许复制集成资源
     */
    public static String checkCopyPermission(DynamicObject resource) {
        String protectLevel = getProtectLevel(resource);
        // Read-only resources take a separate branch that applies the same production and switch
        // test but returns a read-only-specific message.
        if ("READ_ONLY".equals(protectLevel)) {
            return checkCopyReadOnly();
        }
        if (!SystemContext.isProcEnv()) {
            return null;
        }
        if (allowOperation()) {
            return null;
        }
        return ResManager.loadKDString("当前环境为生产环境，没有【复制】资源的权限：" +
                "可通过管理员用户在【公共设置】->【参数设置】->【系统参数】->【集成服务参数】打开生产环境允许复制集成资源开关。", "ResourceControl_16",
                "isc-iscb-platform-core");
    }

    /**
     * 【只读】资源复制权限
     */
    private static String checkCopyReadOnly() {
        // Unlike delete and modify, copying a read-only resource never looks at the source tenant.
        if (!SystemContext.isProcEnv()) {
            return null;
        }
        // 【只读】资源复制权限可通过系统参数放开
        if (allowOperation()) {
            return null;
        }
        return ResManager.loadKDString("当前环境为生产环境，不允许复制【只读】保护级别的数据；" +
                "可通过管理员用户在【公共设置】->【参数设置】->【系统参数】->【集成服务参数】打开生产环境允许复制集成资源开关。", "ResourceControl_17",
                "isc-iscb-platform-core");
    }

    /**
     * 【生产环境】、【只读资源】删除权限 => 当前环境创建的【只读】资源才允许删除
     */
    public static String checkDeletePermission(DynamicObject resource) {
        String protectLevel = getProtectLevel(resource);
        // The read-only branch runs before the environment test, so a read-only resource from
        // another tenant is refused even outside production.
        if ("READ_ONLY".equals(protectLevel)) {
            return checkDeleteReadOnly(resource);
        }
        if (!SystemContext.isProcEnv()) {
            return null;
        }
        if (allowOperation()) {
            return null;
        }
        return ResManager.loadKDString("当前环境为生产环境，没有【删除】资源的权限；" +
                "可通过管理员用户在【公共设置】->【参数设置】->【系统参数】->【集成服务参数】打开生产环境允许删除集成资源开关。", "ResourceControl_18",
                "isc-iscb-platform-core");
    }

    /**
     * 【只读】资源删除权限 => 当前环境创建的【只读】资源才允许删除
     */
    private static String checkDeleteReadOnly(DynamicObject resource) {
        // Example: a resource whose source_tenant differs from the request tenant is refused here
        // regardless of environment or switches.
        if (differentSource(resource)) {
            return ResManager.loadKDString("不是当前环境创建的资源，并且资源保护等级为【只读】，不允许删除。", "ResourceControl_7",
                    "isc-iscb-platform-core");
        }
        if (!SystemContext.isProcEnv()) {
            return null;
        }
        if (allowOperation()) {
            return null;
        }
        return ResManager.loadKDString("当前环境为生产环境，不允许删除【只读】保护级别的数据；" +
                "可通过管理员用户在【公共设置】->【参数设置】->【系统参数】->【集成服务参数】打开生产环境允许删除集成资源开关。", "ResourceControl_19",
                "isc-iscb-platform-core");
    }

    /**
     * 【生产环境】、【只读】资源的修改权限 => 当前环境创建的【只读】资源才允许修改
     * + 来源追溯信息过长，拒绝修改
     */
    public static String checkModifyPermission(DynamicObject resource) {
        // 来源追溯信息过长，拒绝修改
        if (checkSourceTraceLength(resource)) {
            return ResManager.loadKDString("该资源修改次数过多，记录的“来源追溯”信息过长，请复制资源再进行修改。", "ResourceControl_9",
                    "isc-iscb-platform-core");
        }
        // The trace check comes first, so an over-long trace refuses even unprotected resources
        // and same-tenant read-only ones.
        String protectLevel = getProtectLevel(resource);
        if ("READ_ONLY".equals(protectLevel)) {
            if (differentSource(resource)) {
                return ResManager.loadKDString("不是当前环境创建的资源，并且资源保护等级为【只读】，不允许修改。", "ResourceControl_10",
                        "isc-iscb-platform-core");
            }
            // A same-tenant read-only resource is modifiable in any environment, without
            // consulting either switch.
            return null;
        }
        if ("UNPROTECTED".equals(protectLevel)) {
            return null;
        }
        // Only DEFAULT reaches this point, since cast yields just the three known levels.
        if (!SystemContext.isProcEnv()) {
            return null;
        }
        // 只有生产环境下，允许修改【默认】保护级别资源可通过系统参数放开
        if (defaultProtectInvalid()) {
            return null;
        }
        return ResManager.loadKDString("当前环境为生产环境，不允许修改【默认】保护级别的数据；" +
                "可通过管理员用户在【公共设置】->【参数设置】->【系统参数】->【集成服务参数】打开生产环境是否允许修改“默认”保护级别的集成资源开关。", "ResourceControl_20",
                "isc-iscb-platform-core");
    }

    /**
     * 来源追溯信息超过500个字符，拒绝修改
     */
    private static boolean checkSourceTraceLength(DynamicObject resource) {
        // Entity types without a source_trace property are never restricted. Example: a
        // 501-character trace returns true, while exactly 500 returns false.
        DataEntityPropertyCollection properties = resource.getDataEntityType().getProperties();
        if (!properties.containsKey("source_trace")) {
            return false;
        }

        String sourceTrace = D.s(resource.getString("source_trace"));
        if (sourceTrace == null) {
            return false;
        }

        return sourceTrace.length() > 500;
    }

    /**
     * 生产环境下，允许操作开关 => 允许新增/复制/删除资源、允许复制/删除【只读】资源
     */
    private static boolean allowOperation() {
        AppParam apm = getAppParam();
        try {
            // The switch is on only for the exact value allow_operation_yes.
            String allowOperation = D.s(SystemParamServiceHelper.loadAppParameterFromCache(apm, "allow_operation"));
            return "allow_operation_yes".equals(allowOperation);
        } catch (Exception e) {
            // Any failure while loading the parameter counts as not allowed, so production
            // restrictions stay in force.
            return false;
        }
    }

    /**
     * 生产环境下，系统参数设置的是否允许修改【默认】保护级别的数据
     */
    private static boolean defaultProtectInvalid() {
        AppParam apm = getAppParam();
        try {
            String defaultInvalid = D.s(SystemParamServiceHelper.loadAppParameterFromCache(apm, "default_invalid"));
            // The switch is on only for the exact value default_invalid_yes.
            return "default_invalid_yes".equals(defaultInvalid);
        } catch (Exception e) {
            return false;
        }
    }

    private static AppParam getAppParam() {
        // A new parameter object is built on each call, using a fixed app id and the root org.
        AppParam apm = new AppParam();
        apm.setAppId("TV3/VDJ86RC");
        apm.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        return apm;
    }

    private static String getProtectLevel(DynamicObject resource) {
        DataEntityPropertyCollection properties = resource.getDataEntityType().getProperties();
        // Entity types lacking protect_level are treated as DEFAULT protection.
        if (!properties.containsKey("protect_level")) {
            return "DEFAULT";
        }

        return cast(resource.get("protect_level"));
    }

    /**
     * 资源的来源租户是否与当前租户不同
     */
    private static boolean differentSource(DynamicObject resource) {
        String sourceTenant = D.s(resource.getString("source_tenant"));
        String tenantId = D.s(RequestContext.get().getTenantId());
        // A null request tenant is compared as "undefined"; if the stored source tenant is null,
        // the method returns true, so such read-only resources cannot be modified or deleted.
        tenantId = tenantId == null ? "undefined" : tenantId;
        return !tenantId.equals(sourceTenant);
    }

    /**
     * Accepts both the code and its Chinese label, for example "只读" gives READ_ONLY, and null
     * gives DEFAULT; any other value throws, quoting the original value in the message.
     */
    public static String cast(Object protectLevel) {
        String s = D.s(protectLevel);
        if (s == null) {
            return "DEFAULT";
        }
        switch (s) {
            case "DEFAULT":
            case "默认":
                return "DEFAULT";

            case "UNPROTECTED":
            case "无保护":
                return "UNPROTECTED";

            case "READ_ONLY":
            case "只读":
                return "READ_ONLY";
        }
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("非法的保护级别值（%s）", "ResourceControl_14", "isc-iscb-platform-core"), protectLevel));
    }
}
