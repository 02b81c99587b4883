/*
 * String keys shared by the WebAPI code, grouped by prefix: general fields (id, number, name,
 * group), connection and invocation settings, and four parameter groups for URL parameters,
 * request headers, request body and response body. Each group's keys carry name, value, type,
 * description and required flags. Only the body groups have an example key, and the header group
 * has no array flag.
 */
package kd.isc.iscb.platform.core.api.webapi;

public interface Const {

	String ID = "id";
	String NUMBER = "number";
	String NAME = "name";
	String OMIT_EMPTY_PARAMS = "omit_empty_params";
	String NEED_FORMAT_RESULT = "need_format_result";
	
	String GROUP = "group";
	String GROUP_ID = "group_id";

	String CREATOR = "creator";
	String TIMEOUT = "timeout";
	String CHARSET = "charset";
	String METHOD = "method";
	String URL_PREFIX = "url_prefix";
	String CONN_TYPE = "conn_type";
	String URL_PATH = "url_path";
	String INVOKE_SCRIPT_TAG = "invoke_script_tag";
	String SCRIPT_MODE = "script_mode";

	String PID = "pid";
	String SEQ = "seq";
	
	/**
	 * Keys for URL parameters; unlike the header group, these include an array flag.
	 */
	String WEB_URL_PARAMS = "web_url_params";
	String URL_PARAM_NAME = "url_param_name";
	String URL_PARAM_VALUE = "url_param_value";
	String URL_PARAM_TYPE= "url_param_type";
	String URL_PARAM_DESC = "url_param_desc";
	String URL_PARAM_REQUIRED = "url_param_required";
	String URL_PARAM_IS_ARRAY = "url_param_is_array";
	
	String WEB_REQ_HEADER = "web_req_header";
	String REQ_H_PARAM_NAME = "req_h_param_name";
	String REQ_H_PARAM_VALUE = "req_h_param_value";
	String REQ_H_PARAM_TYPE= "req_h_param_type";
	String REQ_H_PARAM_DESC = "req_h_param_desc";
	String REQ_H_PARAM_REQUIRED = "req_h_param_required";
	
	/**
	 * Request-body parameter keys; this group and the response-body group below use the same set
	 * of suffixes.
	 */
	String WEB_REQ_BODY = "web_req_body";
	String REQ_B_PARAM_NAME = "req_b_param_name";
	String REQ_B_PARAM_VALUE = "req_b_param_value";
	String REQ_B_PARAM_TYPE = "req_b_param_type";
	String REQ_B_PARAM_DESC = "req_b_param_desc";
	String REQ_B_PARAM_IS_ARRAY = "req_b_param_is_array";
	String REQ_B_PARAM_REQUIRED = "req_b_param_required";
	String REQ_B_PARAM_EXAMPLE = "req_b_param_example";
	
	String WEB_RESP_BODY = "web_resp_body";
	String RESP_B_PARAM_NAME = "resp_b_param_name";
	String RESP_B_PARAM_VALUE  = "resp_b_param_value";
	String RESP_B_PARAM_TYPE  = "resp_b_param_type";
	String RESP_B_PARAM_DESC  = "resp_b_param_desc";
	String RESP_B_PARAM_IS_ARRAY  = "resp_b_param_is_array";
	String RESP_B_PARAM_REQUIRED = "resp_b_param_required";
	String RESP_B_PARAM_EXAMPLE = "resp_b_param_example";
	/**
	 * The value is the plural "resources" while the constant name is singular, so match on the
	 * value.
	 */
	String RESOURCE = "resources";
	
	String RES_REF = "res_ref";
	/**
	 * This is RES_REF with ".id" appended, for use as a dotted field path.
	 */
	String RES_REF_ID = "res_ref.id";
	String RES_ALIAS = "res_alias";
	
}
