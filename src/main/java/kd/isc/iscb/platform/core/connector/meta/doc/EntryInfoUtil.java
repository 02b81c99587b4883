/*
 * Maps the kind of an entry section (property, operation, event, enum, params, results, function)
 * to the builder that renders it in the exported document. The map is static and filled once when
 * the class loads, and every caller shares the same builder instances.
 */
package kd.isc.iscb.platform.core.connector.meta.doc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.EntryInfoBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.EnumBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.EventBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.FunctionBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.OperationBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.ParamsBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.PropertyBuilder;
import kd.isc.iscb.platform.core.connector.meta.doc.builder.ResultBuilder;
import kd.isc.iscb.util.except.IscBizException;

public class EntryInfoUtil implements Const {

    /**
     * Has seven keys after class loading. Nothing in this class adds or removes entries later.
     */
    private static final Map<String, EntryInfoBuilder> builders = new HashMap<String, EntryInfoBuilder>();

    static {
        builders.put(PROPERTY, new PropertyBuilder());
        builders.put(OPERATION, new OperationBuilder());
        builders.put(EVENT, new EventBuilder());
        // Uses the lower-case "enum" rather than Const.ENUM, which is "ENUM". Callers must ask for
        // "enum".
        builders.put("enum", new EnumBuilder());
        builders.put(PARAMS, new ParamsBuilder());
        builders.put(RESULTS, new ResultBuilder());
        builders.put(FUNCTION, new FunctionBuilder());
    }

    /**
     * An unknown or null type finds no entry and throws an error naming the type. HashMap accepts
     * a null key and returns null, which leads to the same exception.
     */
    public static EntryInfoBuilder getInfoBuilder(String type) {
        if (builders.get(type) == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持导出%s该类型的分录","EntryInfoUtil_2","isc-iscb-platform-core"), type));
        }
        return builders.get(type);
    }

}
