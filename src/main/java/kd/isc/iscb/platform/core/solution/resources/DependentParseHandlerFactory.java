/*
 * Picks the indirect-reference handler by the referring entity's name. Only isc_metadata_schema is
 * registered; every other entity gets NONE, which returns an empty map, so callers never receive
 * null.
 */
package kd.isc.iscb.platform.core.solution.resources;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 按引用方实体取间接引用的解析器
 */
public class DependentParseHandlerFactory {

	private static final DependentParseHandler NONE = (parent, data, mapping) -> Collections.emptyMap();

	private static final Map<String, DependentParseHandler> handlers = new HashMap<String, DependentParseHandler>();

	static {
		handlers.put("isc_metadata_schema", new MetaSchemaDependentParseHandler());
	}

	private DependentParseHandlerFactory() {
	}

	public static DependentParseHandler get(String entity) {
		DependentParseHandler handler = handlers.get(entity);
		return handler == null ? NONE : handler;
	}
}
