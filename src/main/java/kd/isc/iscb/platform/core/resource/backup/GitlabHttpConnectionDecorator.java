/*
 * Request decorator that, once a response arrives, captures the X-Total and
 * X-Gitlab-Last-Commit-Id headers, so the caller can read the page total and the last commit after
 * the call returns. Each instance serves one request; when a header is absent the field keeps its
 * prior value, so total stays 0.
 */
package kd.isc.iscb.platform.core.resource.backup;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.HttpConnectionDecorator;

public class GitlabHttpConnectionDecorator extends HttpConnectionDecorator {

	private int total;
	private String lastCommitId;

	public GitlabHttpConnectionDecorator(Map<String, Object> cookies, Map<String, Object> header) {
		super(cookies, header);
	}

	@Override
	public void afterSubmit(HttpURLConnection http) {
		super.afterSubmit(http);
		Map<String, List<String>> headerFields = http.getHeaderFields();
		List<String> totalList = getValueFromMapIgnoreCase(headerFields, "X-Total");
		if(totalList != null && !totalList.isEmpty()) {
			total = D.i(totalList.get(0));
		}
		List<String> commitList = getValueFromMapIgnoreCase(headerFields, "X-Gitlab-Last-Commit-Id");
		if(commitList != null && !commitList.isEmpty()) {
			lastCommitId = commitList.get(0);
		}
	}

	/**
	 * Tries the key as given, then all lower case, then all upper case; a header spelled any other
	 * way, or absent, yields null.
	 */
	private <T> T getValueFromMapIgnoreCase(Map<String, T> data, String key) {
		T value = data.get(key);
		if(value != null) {
			return value;
		}
		value = data.get(key.toLowerCase());
		if(value != null) {
			return value;
		}
		return data.get(key.toUpperCase());
	}

	public int getTotal() {
		return total;
	}

	public String getLastCommitId() {
		return lastCommitId;
	}
}
