/*
 * Maps a request Content-Type to a body format and gives each format two jobs. genScript emits a
 * script snippet that assigns the body, serialized in that format, to a variable named dataStr.
 * parse turns text in that format back into a Map. The no-argument genScript serializes $body,
 * while the one-argument form splices the given expression in its place.
 * getFormatTypeByContentType chooses the constant by substring tests on the content type.
 */
package kd.isc.iscb.platform.core.api.webapi;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public enum FormatType {
	JSON {
		public String genScript() {
			// The leading comment text comes from a resource lookup, so the generated script
			// starts with a localized script comment line.
			return ResManager.loadKDString("//将请求体数据转换为JSON串", "FormatType_0", "isc-iscb-platform-core", new Object[0]) + "\nvar dataStr = String.FormatJson($body);\n";
		}

		public Map<String, Object> parse(String dataStr) {
			// Feature.OrderedField makes the parsed map keep the key order of the JSON text.
			return com.alibaba.fastjson.JSON.parseObject(dataStr, new TypeReference<Map<String, Object>>() {
			}, new Feature[] { Feature.OrderedField });
		}

		@Override
		public String genScript(String dataStr) {
			// dataStr is inserted verbatim as a script expression, not as a quoted literal, so
			// callers must pass valid script code.
			return ResManager.loadKDString("//将请求体数据转换为JSON串", "FormatType_0", "isc-iscb-platform-core", new Object[0]) + "\nvar dataStr = String.FormatJson(" + dataStr +");\n";
		}

	},

	XML {
		public String genScript() {
			return ResManager.loadKDString("//将请求体数据转换为XML字符串", "FormatType_1", "isc-iscb-platform-core", new Object[0]) +
					"\nvar dataStr = String(String.json2Xml($body));\n";
		}

		public String genScript(String dataStr) {
			return ResManager.loadKDString("//将请求体数据转换为XML字符串", "FormatType_1", "isc-iscb-platform-core", new Object[0]) +
					"\nvar dataStr = String(String.json2Xml(" + dataStr +"));\n";
		}

		public Map<String, Object> parse(String dataStr) {
			return Util.xmlToMap(dataStr);
		}
	},

	URLENCODE {
		public String genScript() {
			return ResManager.loadKDString("//将请求体数据转换为urlencode字符串", "FormatType_2", "isc-iscb-platform-core", new Object[0])
					+ "\nvar dataStr = MapToURLEncodeString($body);\n";
		}

		public String genScript(String dataStr) {
			return ResManager.loadKDString("//将请求体数据转换为urlencode字符串", "FormatType_2", "isc-iscb-platform-core", new Object[0])
					+ "\nvar dataStr = MapToURLEncodeString(" + dataStr +");\n";
		}

		public Map<String, Object> parse(String dataStr) {
			return Util.initUrlParamMap(dataStr);
		}
	},
	/**
	 * Used only for a null content type. Its script sets dataStr to null and parse returns null,
	 * so no body is produced or read.
	 */
	DEFAULT {
		public String genScript() {
			return "var dataStr = null;\n";
		}
		public String genScript(String dataStr) {
			return "var dataStr = null;\n";
		}

		public Map<String, Object> parse(String dataStr) {
			return null;
		}
	};

	public abstract String genScript();
	public abstract Map<String, Object> parse(String dataStr);
	public abstract String genScript(String dataStr);
	/**
	 * Checks run in the order json, x-www-form-urlencoded, xml, and the first match wins. For
	 * example, "application/json;charset=UTF-8" gives JSON, "text/xml" gives XML, and a type
	 * containing both "json" and "xml" gives JSON.
	 */
	public static FormatType getFormatTypeByContentType(final String contentType) {
		if (contentType == null) {
			return FormatType.DEFAULT;
		}
		if (contentType.contains("json")) {
			return FormatType.JSON;
		}
		if (contentType.contains("x-www-form-urlencoded")) {
			return FormatType.URLENCODE;
		}
		if (contentType.contains("xml")) {
			return FormatType.XML;
		}
		
		//其余Content-Type（包括空串）按urlencode处理
		return FormatType.URLENCODE;
	}
}
