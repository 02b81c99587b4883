/*
 * A single-method contract shared by the curl and XDM importers, each turning text into a Model.
 */
package kd.isc.iscb.platform.core.api.parsers;

import kd.isc.iscb.platform.core.api.parsers.model.Model;

/**
 * API导入时把外部格式的文本解析为API模型
 */
public interface ApiParser {

	Model parse(String content);
}
