/*
 * Client for the repository server's v4 REST API, used to back up resources as files under
 * per-tenant paths of the form iscb/<tenant>/<data center>/<entity>/<pk>.dts on one project and
 * branch. Every call URL-encodes the project id, sends the private token in a PRIVATE-TOKEN
 * header, and goes through httpAccess, which turns authentication failures and a missing project
 * into localized IscBizException. Most entry points load settings from GitlabParam.get() on each
 * call, while the branch and project lookups and one postFile overload take a GitlabParam from the
 * caller.
 */
package kd.isc.iscb.platform.core.resource.backup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.HttpConnectionDecorator;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class GitlabNetUtil {
	/**
	 * Builds iscb/<tenant id>/<data center account number>/ from the current request: for tenant
	 * t1 and account a1 the result is iscb/t1/a1/.
	 */
	public static String createDataCenterCatalogPath() {
		String tenantId = RequestContext.get().getTenantId();
		Account dataCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		return "iscb/" + tenantId + "/" + dataCenter.getAccountNumber() + "/";
	}

	public static String createResourceCatalogPath(String entityNumber) {
		String tenantId = RequestContext.get().getTenantId();
		Account dataCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		return "iscb/" + tenantId + "/" + dataCenter.getAccountNumber() + "/" + entityNumber + "/";
	}

	/**
	 * Only the file name pk + ".dts" goes through FileUtil.removeIllegalChar; entityNumber is used
	 * as given and becomes a directory level as is.
	 */
	public static String createResourceFilePath(String entityNumber, String pk) {
		String tenantId = RequestContext.get().getTenantId();
		Account dataCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		String fileName = pk + ".dts";
		return "iscb/" + tenantId + "/" + dataCenter.getAccountNumber() + "/" + entityNumber + "/"
				+ FileUtil.removeIllegalChar(fileName);
	}

	public static List<Branch> queryProjectBranches(GitlabParam param) {
		String url = String.format("%s/api/v4/projects/%s/repository/branches"
				, param.getDomain(), urlEncoder(param.getProjectId()));
		Map<String, Object> headers = new HashMap<String, Object>(1);
		headers.put("PRIVATE-TOKEN", param.getPrivateToken());
		HttpConnectionDecorator decorator = new HttpConnectionDecorator(new HashMap<String, Object>(), headers);

		String responseStr = httpAccess(url, null, decorator, "GET");
		JSONArray response = null;
		// Any parse failure is rethrown as IscBizException whose message carries the raw response
		// text.
		try {
			response = JSONArray.parseArray(responseStr);
		} catch (Throwable t) {
			String tips = ResManager.loadKDString(
					"查询项目分支出现异常，返回的数据是%s",
					"GitlabNetUtil_3", "isc-iscb-platform-core");
			throw new IscBizException(String.format(tips, responseStr), t);
		}

		List<Branch> result = new ArrayList<>(response.size());
		for (Object element : response) {
			JSONObject item = (JSONObject) element;
			// Each array element must be a JSON object; the branch fields are read from its name,
			// default and web_url keys.
			Branch branch = new Branch(item.getString("name")
					, item.getBoolean("default")
					, item.getString("web_url"));
			result.add(branch);
		}
		return result;
	}

	public static Project querySingleProject(GitlabParam param) {
		String url = String.format("%s/api/v4/projects/%s"
				, param.getDomain(), urlEncoder(param.getProjectId()));
		Map<String, Object> headers = new HashMap<String, Object>(1);
		headers.put("PRIVATE-TOKEN", param.getPrivateToken());
		HttpConnectionDecorator decorator = new HttpConnectionDecorator(new HashMap<String, Object>(), headers);

		String responseStr = httpAccess(url, null, decorator, "GET");
		JSONObject response = JSONObject.parseObject(responseStr);
		return new Project(response.getString("name"));
	}

	public static Map<String, Object> queryRepositoryTree(String fullpath
			, int page, int limit) {
		GitlabParam param = GitlabParam.get();
		// 路径要url编码，例如 p/m.dts
		String url = String.format("%s/api/v4/projects/%s/repository/tree"
				, param.getDomain(), urlEncoder(param.getProjectId()));
		// The path is URL-encoded but the branch is inserted as stored; page and per_page pass the
		// paging arguments straight through.
		String urlParam = String.format("?ref=%s&path=%s&page=%s&per_page=%s"
				, param.getBranch(), urlEncoder(fullpath), page, limit);
		url = url + urlParam;
		Map<String, Object> headers = new HashMap<String, Object>(1);
		headers.put("PRIVATE-TOKEN", param.getPrivateToken());
		GitlabHttpConnectionDecorator decorator = new GitlabHttpConnectionDecorator(new HashMap<String, Object>(), headers);
		String responseStr = httpAccess(url, null, decorator, "GET");
		List<Map<String, Object>> response = JSON.parseObject(responseStr
				, new TypeReference<List<Map<String, Object>>>() {});
		Map<String, Object> result = new HashMap<>();
		// The total comes from the X-Total header captured by the decorator and is 0 if the server
		// sends none; data holds only the entries of this page.
		result.put("total", decorator.getTotal());
		result.put("data", response);
		return result;
	}

	public static void postFile(String entityNumber, String pk, String content, String commitRemark) {
		String fullpath = createResourceFilePath(entityNumber, pk);
		GitlabParam param = GitlabParam.get();
		// Uses the stored configuration; the other overload lets a caller supply its own settings.
		postFile(fullpath, content, param, commitRemark);
	}

	public static void postFile(String fullpath, String content, GitlabParam param, String commitRemark) {
		Map<String, Object> body = new HashMap<String, Object>(3);
		body.put("commit_message", commitRemark);
		body.put("content", content);
		body.put("branch", param.getBranch());
		String url = String.format("%s/api/v4/projects/%s/repository/files/%s"
				, param.getDomain(), urlEncoder(param.getProjectId()), urlEncoder(fullpath));
		Map<String, Object> headers = new HashMap<String, Object>(1);
		headers.put("PRIVATE-TOKEN", param.getPrivateToken());
		HttpConnectionDecorator decorator = new HttpConnectionDecorator(new HashMap<String, Object>(), headers);
		// Costs an extra HEAD request: an existing file is updated with PUT, a new one is created
		// with POST, and both send the same commit message, content and branch.
		if (exists(fullpath, param)) {
			httpAccess(url, Json.toString(body, true), decorator, "PUT");
		} else {
			httpAccess(url, Json.toString(body, true), decorator, "POST");
		}
	}

	public static void deleteFile(String entityNumber, String pk) {
		// When the file is absent, nothing beyond the existence check is sent; the commit message
		// names the current user.
		if (exists(entityNumber, pk)) {
			String fullpath = createResourceFilePath(entityNumber, pk);
			GitlabParam param = GitlabParam.get();
			Map<String, Object> body = new HashMap<String, Object>();
			body.put("commit_message", "delete by " + RequestContext.get().getUserName());
			body.put("branch", param.getBranch());
			String url = String.format("%s/api/v4/projects/%s/repository/files/%s"
					, param.getDomain(), urlEncoder(param.getProjectId()), urlEncoder(fullpath));
			Map<String, Object> headers = new HashMap<String, Object>(1);
			headers.put("PRIVATE-TOKEN", param.getPrivateToken());
			HttpConnectionDecorator decorator = new HttpConnectionDecorator(new HashMap<String, Object>(), headers);
			httpAccess(url, Json.toString(body, true), decorator, "DELETE");
		}
	}

	public static boolean exists(String entityNumber, String pk) {
		String fullpath = createResourceFilePath(entityNumber, pk);
		return exists(fullpath);
	}

	public static boolean exists(String fullpath){
		GitlabParam param = GitlabParam.get();
		return exists(fullpath, param);
	}

	/**
	 * Sends HEAD for the raw file on the configured branch, and any successful response counts as
	 * existing.
	 */
	public static boolean exists(String fullpath, GitlabParam param){
		String url = String.format("%s/api/v4/projects/%s/repository/files/%s/raw"
				, param.getDomain(), urlEncoder(param.getProjectId()), urlEncoder(fullpath));
		String urlParam = String.format("?ref=%s", param.getBranch());
		url = url + urlParam;
		Map<String, Object> headers = new HashMap<String, Object>(1);
		headers.put("PRIVATE-TOKEN", param.getPrivateToken());
		HttpConnectionDecorator decorator = new HttpConnectionDecorator(new HashMap<String, Object>(), headers);
		try {
			httpAccess(url, null, decorator, "HEAD");
			return true;
		} catch (Exception e) {
			// Any error whose message contains 404 is read as a missing file; other failures
			// propagate, so a network or authentication error is not taken as absence.
			if(e.getMessage().contains("404")) {
				return false;
			}
			throw e;
		}
	}

	public static String queryFileContent(String entityNumber, String pk) {
		return queryFileContent(entityNumber, pk, null);
	}

	public static String queryFileContent(String entityNumber, String pk, String commitId) {
		String fullpath = createResourceFilePath(entityNumber, pk);
		GitlabParam param = GitlabParam.get();
		String url = String.format("%s/api/v4/projects/%s/repository/files/%s/raw"
				, param.getDomain(), urlEncoder(param.getProjectId()), urlEncoder(fullpath));
		// When StringUtil.isEmpty(commitId) holds, the file is read at the branch head; otherwise
		// the commit id is used as ref, without encoding.
		String urlParam = String.format("?ref=%s", StringUtil.isEmpty(commitId) ? param.getBranch() : commitId);
		url = url + urlParam;
		Map<String, Object> headers = new HashMap<String, Object>(1);
		headers.put("PRIVATE-TOKEN", param.getPrivateToken());
		HttpConnectionDecorator decorator = new HttpConnectionDecorator(new HashMap<String, Object>(), headers);
		String responseStr = httpAccess(url, null, decorator, "GET");
		return responseStr;
	}

	public static Map<String, String> queryFileHead(String fullpath){
		GitlabParam param = GitlabParam.get();
		String url = String.format("%s/api/v4/projects/%s/repository/files/%s/raw"
				, param.getDomain(), urlEncoder(param.getProjectId()), urlEncoder(fullpath));
		String urlParam = String.format("?ref=%s", param.getBranch());
		url = url + urlParam;
		Map<String, Object> headers = new HashMap<String, Object>(1);
		headers.put("PRIVATE-TOKEN", param.getPrivateToken());
		GitlabHttpConnectionDecorator decorator = new GitlabHttpConnectionDecorator(new HashMap<String, Object>(), headers);
		// The response body is discarded and only the last commit id header is kept, null if the
		// response lacks it.
		httpAccess(url, null, decorator, "HEAD");
		Map<String, String> result = new HashMap<>();
		result.put("lastCommitId", decorator.getLastCommitId());
		return result;
	}

	public static List<Map<String, String>> queryFileCommits(String fullpath) {
		GitlabParam param = GitlabParam.get();
		String url = String.format("%s/api/v4/projects/%s/repository/commits"
				, param.getDomain(), urlEncoder(param.getProjectId()));
		// Lists the commits that touched the path on the branch, parsed as JSON maps, with no
		// paging parameters sent.
		String urlParam = String.format("?path=%s&ref_name=%s", urlEncoder(fullpath), param.getBranch());
		url = url + urlParam;
		Map<String, Object> headers = new HashMap<String, Object>(1);
		headers.put("PRIVATE-TOKEN", param.getPrivateToken());
		HttpConnectionDecorator decorator = new HttpConnectionDecorator(new HashMap<String, Object>(), headers);
		String json = httpAccess(url, null, decorator, "GET");
		return (List<Map<String, String>>) JSONObject.parse(json);
	}

	public static Map<String, Object> querySingleCommit(String commitId) {
		GitlabParam param = GitlabParam.get();
		String url = String.format("%s/api/v4/projects/%s/repository/commits/%s"
				, param.getDomain(), urlEncoder(param.getProjectId()), commitId);
		Map<String, Object> headers = new HashMap<String, Object>(1);
		headers.put("PRIVATE-TOKEN", param.getPrivateToken());
		HttpConnectionDecorator decorator = new HttpConnectionDecorator(new HashMap<String, Object>(), headers);
		String json = httpAccess(url, null, decorator, "GET");
		return (Map<String,Object>)JSONObject.parse(json);
	}

	public static List<Map<String, Object>> searchCommits(String searchText){
		return null;
	}

	/**
	 * Sends the request as UTF-8, reads the whole response as text, and maps two failures by
	 * message text: one containing 401 Unauthorized and one containing 404 Project Not Found. Any
	 * other 404 passes through unchanged, which exists relies on.
	 */
	private static String httpAccess(String url, String data
			, HttpConnectionDecorator decorator, String method) {
		try {
			Reader reader = NetUtil.httpAccess(url, data, "UTF-8", decorator, method);
			return NetUtil.readText(reader);
		} catch (Exception e) {
			if(e.getMessage().contains("401 Unauthorized")) {
				String tips = ResManager.loadKDString(
						"访问令牌不合法，仓库服务认证不通过。",
						"GitlabNetUtil_0", "isc-iscb-platform-core");
				throw new IscBizException(tips, e);
			}
			if(e.getMessage().contains("404 Project Not Found")) {
				String tips = ResManager.loadKDString(
						"没有找到您填写的 项目ID/项目名称",
						"GitlabNetUtil_1", "isc-iscb-platform-core");
				throw new IscBizException(tips, e);
			}
			throw e;
		}
	}

	/**
	 * Uses form-style encoding, so a slash becomes %2F and a space becomes +. UTF-8 is a charset
	 * every JVM must support, so the catch only satisfies the checked exception.
	 */
	private static String urlEncoder(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw CommonError.INVALID_CHARSET.create(e, "UTF-8");
		}
	}
}
