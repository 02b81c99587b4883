/*
 * Groups the queryData and invokeOperation native functions under one toolkit; isFor returns false
 * for every object.
 */
package kd.isc.iscb.platform.core.fn.openapi;

import kd.isc.iscb.util.script.core.AbstractToolKit;

/**
 * 开放平台工具包，脚本中写 OpenAPI.queryData(...)、OpenAPI.invokeOperation(...)
 */
public class OpenAPIToolKit extends AbstractToolKit {

	public OpenAPIToolKit() {
		register(new QueryData());
		register(new InvokeOperation());
	}

	@Override
	public boolean isFor(Object object) {
		return false;
	}
}
