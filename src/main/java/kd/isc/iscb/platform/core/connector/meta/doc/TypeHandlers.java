/*
 * Chooses how to build the document info for an integration object from its type field. Each TYPES
 * kind maps to its own handler instance, created once when the class loads and shared by all
 * callers. buildInfo reads the object's type, finds the matching handler, and returns the map that
 * the handler builds. That map is what the XML exporter fills into its template as info.
 */
package kd.isc.iscb.platform.core.connector.meta.doc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.meta.doc.Const.TYPES;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.AbstractTypeHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.ElementHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.EntityHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.EnumHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.EvtRscHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.QueryHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.ServiceHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.StructHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.TableHandler;
import kd.isc.iscb.platform.core.connector.meta.doc.handler.ViewHandler;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class TypeHandlers {

    /**
     * Keys are enum constant names such as "ENTITY" or "EVT_RSC", not the localized labels from
     * getName.
     */
    private static final Map<String, AbstractTypeHandler> handlers = new HashMap<String, AbstractTypeHandler>();


    static {
        // Every TYPES constant is registered here, nine in all. A constant added to TYPES without
        // an entry here cannot be exported.
        handlers.put(TYPES.ENTITY.toString(), new EntityHandler());
        handlers.put(TYPES.TABLE.toString(), new TableHandler());
        handlers.put(TYPES.ENUM.toString(), new EnumHandler());
        handlers.put(TYPES.STRUCT.toString(), new StructHandler());
        handlers.put(TYPES.EVT_RSC.toString(), new EvtRscHandler());
        handlers.put(TYPES.QUERY.toString(), new QueryHandler());
        handlers.put(TYPES.SERVICE.toString(), new ServiceHandler());
        handlers.put(TYPES.VIEW.toString(), new ViewHandler());
        handlers.put(TYPES.ELEMENT.toString(), new ElementHandler());
    }

    /**
     * An unknown type throws an error naming it. A null type also throws, because HashMap returns
     * null for a missing null key.
     */
    public static AbstractTypeHandler getHandler(String type) {
        if (handlers.get(type) == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持导出%s类型的集成对象","TypeHandlers_2","isc-iscb-platform-core"), type));
        }
        return handlers.get(type);
    }

    /**
     * The type field must hold a constant name exactly as written. For example, "TABLE" is sent to
     * TableHandler, while "table" or the label of the TABLE constant throws.
     */
    public static Map<String, Object> buildInfo(DynamicObject object) {
        return TypeHandlers.getHandler(D.s(object.get(Const.TYPE))).handle(object);
    }

}
