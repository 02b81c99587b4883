/*
 * Script resource for an export trigger. Evaluating it yields a callable that runs a synchronous
 * export of the trigger with a map of export parameters and returns the URLs of the produced
 * files.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;

public class ExportFileTriggerResource extends Resource {

    public ExportFileTriggerResource(ResourceCategory category, long id, String name, String title) {
        super(category, id, name, title);
    }

    @Override
    public Object eval(final ScriptContext ctx) {
        // The trigger is captured once at eval time and is shared by every call of the returned
        // function.
        final DynamicObject trigger = getDynamicObject();
        return new DataFileFunction() {
            @Override
            public Object call(ScriptContext ctx, Object[] args) {
                Object arg0 = args[0];
                if (!(arg0 instanceof Map)) {
                    throw DataFileError.DATA_FILE_ARGUMENT_ERR.create("1", ResManager.loadKDString("数据导出方案的参数", "ExportFileTriggerResource_0", "isc-iscb-platform-core"));
                }
                // Inside the anonymous class, getDynamicObject() resolves to its own override, so
                // this passes the captured trigger. A first argument that is not a map fails
                // before any job is created.
                return DataFileOpenApi.executeExportDataTrigger(getDynamicObject(), (Map<String, Object>) arg0, DataFileUtils.InitType.FUNC);
            }

            @Override
            public String name() {
                return ExportFileTriggerResource.class.getName();
            }

            @Override
            public DynamicObject getDynamicObject() {
                return trigger;
            }
        };
    }
}
