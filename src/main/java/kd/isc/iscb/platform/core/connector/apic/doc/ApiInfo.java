/*
 * Describes how an integration API is called — the dispatch URL, query string, HTTP method,
 * content type, charset and the API's entity name and number — and formats these as labelled text
 * lines for generated API documents. New instances are built with the nested Builder. The
 * deprecated constructors instead put "?" in front of the query string they are given.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.ApiClassify;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.util.dt.D;

public final class ApiInfo {
	private String dispatchUrl = "/kapi/app/iscb/IntegrateSchemaApiDispatcher";
	private Method method;
	private String queryString;
	private String contentType;
	private String charset;
	private String apiEntityName;
	private String apiNumber;

	/**
	 * Starts from the same defaults as the deprecated no-argument constructor: the default
	 * dispatch URL, POST, application/json and UTF-8. The query string and API identity start out
	 * null.
	 */
	public static class Builder {
		private String dispatchUrl = "/kapi/app/iscb/IntegrateSchemaApiDispatcher";
		private Method method = Method.POST;
		private String queryString;
		private String contentType = "application/json";
		private String charset = "UTF-8";
		private String apiEntityName;
		private String apiNumber;

		public Builder() {

		}

		public Builder(String url) {
			this.dispatchUrl = url;
		}

		public Builder setMethod(Method method) {
			this.method = method;
			return this;
		}

		public Builder setQueryString(String queryString) {
			this.queryString = queryString;
			return this;
		}

		public Builder setContentType(String contentType) {
			this.contentType = contentType;
			return this;
		}

		public Builder setCharset(String charset) {
			this.charset = charset;
			return this;
		}

		/**
		 * Despite its name, this setter fills apiEntityName, which getNewUrl uses to pick the URL
		 * prefix.
		 */
		public Builder setApiEntityNumber(String apiEntityName) {
			this.apiEntityName = apiEntityName;
			return this;
		}

		public Builder setApiNumber(String apiNumber) {
			this.apiNumber = apiNumber;
			return this;
		}

		public ApiInfo build() {
			return new ApiInfo(this);
		}
	}

	/**
	 * Copies every Builder field as it is, so a null set on the builder stays null here. The
	 * Builder adds no "?" to the query string.
	 */
	public ApiInfo(Builder builder) {
		this.dispatchUrl = builder.dispatchUrl;
		this.method = builder.method;
		this.queryString = builder.queryString;
		this.contentType = builder.contentType;
		this.charset = builder.charset;
		this.apiEntityName = builder.apiEntityName;
		this.apiNumber = builder.apiNumber;
	}

	@Deprecated
	public ApiInfo() {
		this.method = Method.POST;
		this.contentType = "application/json";
		this.charset = "UTF-8";
	}

	@Deprecated
	public ApiInfo(String queryString) {
		this();
		this.queryString = "?" + queryString;
	}

	@Deprecated
	public ApiInfo(String dispatchUrl,String queryString) {
		this(queryString);
		this.dispatchUrl = dispatchUrl;
	}

	/**
	 * Unlike the other deprecated constructors, this one leaves apiEntityName and apiNumber null.
	 */
	@Deprecated
	public ApiInfo(String dispatchUrl,Method method, String contentType, String charset, String queryString) {
		this.dispatchUrl = dispatchUrl;
		this.method = method;
		this.contentType = contentType;
		this.charset = charset;
		this.queryString = "?" + queryString;
	}

	@Deprecated
	public ApiInfo(String queryString, String apiNumber, String apiEntityName) {
		this(queryString);
		this.apiEntityName = apiEntityName;
		this.apiNumber = apiNumber;
	}

	@Deprecated
	public ApiInfo(String dispatchUrl, String queryString, String apiNumber, String apiEntityName) {
		this(queryString, apiNumber, apiEntityName);
		this.dispatchUrl = dispatchUrl;
	}

	public enum Method {
		GET, POST, PUT, DELETE;
	}

	public String toString() {
		return getUrl() + "\n" + getMethod() + "\n" + getContentType();
	}

	public String getContentType() {
		return String.format(ResManager.loadKDString("内容格式：%1$s; charset=%2$s", "ApiInfo_2", "isc-iscb-platform-core"), contentType, charset);
	}

	public String getMethod() {
		return String.format(ResManager.loadKDString("调用方法：%s", "ApiInfo_3", "isc-iscb-platform-core"), method.name());
	}

	/**
	 * A null dispatch URL gives back just the query string. Otherwise the query is joined with "&"
	 * if the URL already has a "?", and with "?" if it does not. For example, with the default URL
	 * and query "a=1" the result is "URL:/kapi/app/iscb/IntegrateSchemaApiDispatcher?a=1".
	 */
	public String getUrl() {
		if(D.s(dispatchUrl)== null) {
			return queryString;
		}
		return "URL:" + dispatchUrl + (dispatchUrl.contains("?") ? "&" : "?") + queryString; 
	}
	/**
	 * Version 2 APIs go under the v2 route path and others go under the app path. The prefix is
	 * chosen from apiEntityName and the API number is appended right after it.
	 */
	public String getNewUrl(DynamicObject api) {
		String url;
		if (ApiUtil.isVersion2Api(api)) {
			url = "URL:/kapi/v2/iscb/route/";
		} else {
			url = "URL:/kapi/app/iscb/";
		}
		return url + ApiClassify.getPrefix(apiEntityName) + apiNumber;
	}
	public String getDispatchUrl() {
		return dispatchUrl;
	}
	public String getQueryString() {
		return queryString;
	}
	public String getCharset() {
		return charset;
	}
	public String getApiEntityName() {
		return apiEntityName;
	}
	public String getApiNumber() {
		return apiNumber;
	}
}
