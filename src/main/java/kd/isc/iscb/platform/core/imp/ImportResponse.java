/*
 * Holds the outcome for a single imported resource and flattens it into an ordered map for output.
 */
package kd.isc.iscb.platform.core.imp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 单个资源的导入结果
 */
public class ImportResponse {

	private final Object id;
	private final String entityName;
	private final String number;
	private final String name;
	/**
	 * success、failed 或 omitted
	 */
	private final String state;
	private final boolean isref;
	/**
	 * omittedMessage and error are the only mutable fields, and either may stay null.
	 */
	private String omittedMessage;
	private String error;

	public ImportResponse(Object id, String entityName, String number, String name, String state, boolean isref) {
		this.id = id;
		this.entityName = entityName;
		this.number = number;
		this.name = name;
		this.state = state;
		this.isref = isref;
	}

	public void setOmittedMessage(String omittedMessage) {
		this.omittedMessage = omittedMessage;
	}

	public void setError(String error) {
		this.error = error;
	}

	/**
	 * Keys keep insertion order through LinkedHashMap. message takes error when it is set and
	 * otherwise omittedMessage, so a response carrying both reports only the error; with neither,
	 * message is null.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("id", id);
		map.put("entity", entityName);
		map.put("number", number);
		map.put("name", name);
		map.put("state", state);
		map.put("isref", isref);
		map.put("message", error != null ? error : omittedMessage);
		return map;
	}
}
