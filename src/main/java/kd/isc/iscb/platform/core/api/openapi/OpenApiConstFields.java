/*
 * Shared string constants naming the entries and columns of the open-platform API form.
 */
package kd.isc.iscb.platform.core.api.openapi;

/**
 * 开放平台2.0 API（openapi_customapi）入参、出参分录的字段名
 */
public interface OpenApiConstFields {
	/**
	 * The same text is also written literally in OpenApiFromIscScriptApi, so renaming it means
	 * changing both places.
	 */
	String BODY_ENTRY = "bodyentryentity";
	/**
	 * The same text is also written literally in OpenApiFromIscScriptApi, so renaming it means
	 * changing both places.
	 */
	String RESP_ENTRY = "respentryentity";
	String PARAM_NAME = "paramname";
	String PARAM_DESC = "bodyparamdes";
	String PARAM_TYPE = "paramtype";
	String RESP_PARAM_NAME = "respparamname";
	String RESP_DESC = "respdes";
	String RESP_PARAM_TYPE = "respparamtype";
}
