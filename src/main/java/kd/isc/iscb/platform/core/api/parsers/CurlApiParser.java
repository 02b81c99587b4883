/*
 * Passes the whole command text to the HttpItem constructor and returns that item as the Model.
 */
package kd.isc.iscb.platform.core.api.parsers;

import kd.isc.iscb.platform.core.api.parsers.model.Model;
import kd.isc.iscb.platform.core.api.quick.HttpItem;

/**
 * 解析curl命令
 */
public class CurlApiParser implements ApiParser {

	@Override
	public Model parse(String content) {
		return new HttpItem(content);
	}
}
