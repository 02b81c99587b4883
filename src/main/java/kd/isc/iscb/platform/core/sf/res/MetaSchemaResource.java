/*
 * Represents an integration object as a flow resource that scripts may not evaluate: eval always
 * throws UnsupportedOperationException with a localized message.
 */
package kd.isc.iscb.platform.core.sf.res;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;

public class MetaSchemaResource extends Resource {
    public MetaSchemaResource(ResourceCategory category, long id, String name, String title) {
        super(category, id, name, title);
    }

    @Override
    public Object eval(ScriptContext ctx) {
        throw new UnsupportedOperationException(ResManager.loadKDString("不允许在脚本中访问集成对象！", "MetaSchemaResource_0", "isc-iscb-platform-core", new Object[0]));
    }
}
