/*
 * Reports solution usage to a cloud resource service and reads data back from it, covering
 * deployments, downloads, clicks, feedback, likes and checks that a solution still exists. Each
 * call builds its URL from the "server_url" entry of PublicResourceUtil.getAppInfo. It POSTs a
 * UTF-8 JSON body with headers from PublicResourceUtil.getHeaders plus an Accept header, then
 * parses the reply as JSON. All commands except queryCloudSolutionList go to one statistics
 * endpoint, with the command name and parameters wrapped under a "content" key. A reply with a
 * non-empty "message" is treated as a failure and raised as IscBizException.
 */
package kd.isc.iscb.platform.core.imp;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.HttpConnectionDecorator;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;

public class SolutionSyncCloudUtil {

    private static final Log LOGGER = LogFactory.getLog(SolutionSyncCloudUtil.class);
    /**
     * Relative path appended to the normalised server_url by getServerUrl; every command-style
     * call in this class posts here.
     */
    private static final String UPLOAD_SOLUTION_STATISTICS = "kapi/v2/kdec/kdec_eip_resource/kdec_eip_resource/uploadSolutionStatistics";
    /**
     * Command names, sent in the "content.command" field to tell the shared endpoint which
     * operation to run.
     */
    private static final String DEPLOYSTATISTICS = "deployStatistics";
    private static final String DOWNLOADSTATISTICS = "downloadStatistics";
    private static final String CLICKSTATISTICS = "clickStatistics";
    private static final String FEEDBACK = "feedback";
    private static final String ENJOY = "enjoy";
    private static final String GET_ENJOY_COUNT = "getEnjoyCount";
    private static final String GET_CLOUD_SOLUTION = "getCloudSolution";
    private static final String GET_USER_ENJOY = "getUserEnjoy";
    private static final String CHECKAPI = "checkApi";

    /**
     * 上传解决方案部署统计信息
     *
     * @param id               部署ID
     * @param success          部署成功个数
     * @param failed           部署失败个数
     * @param omitted          部署忽略个数
     * @param status           部署状态
     */

    public static void uploadSolutionDeployInfo(long id, int success, int failed, int omitted, String status) {
        // Everything, including the database lookup, the network call and reply parsing, is inside
        // this try, so a failed upload only logs a warning and never reaches the deployment
        // caller.
        try {
            long solutionId = getSolutionId(id);
            // getSolutionId returns 0 when the import is not a solution-center import, so such
            // deployments upload nothing.
            if (solutionId > 0) {
                Map<String, Object> appInfo = PublicResourceUtil.getAppInfo();
                String url = getServerUrl(appInfo);
                Map<String, Object> params = buildUploadSolutionDeployParam(solutionId, success, failed, omitted, status);
                sendHttRequest(appInfo, url, params);
            }
        } catch (Throwable t) {
            LOGGER.warn("上传云端方案包部署统计接口失败,部署ID：" + id, t);
        }
    }

    /**
     * 上传解决方案下载统计信息
     *
     * @param solutionIds
     */

    public static void uploadSolutionDownLoadInfo(List<Long> solutionIds) {
        // There is no try/catch here, so network errors and the IscBizException raised for a
        // message reply reach the caller.
        Map<String, Object> params = new HashMap<>();
        params.put("ids", solutionIds);
        uploadSolutionApi(params, DOWNLOADSTATISTICS);
    }

    /**
     * 上传点击计数
     *
     * @param solutionId
     */
    public static void uploadSolutionClickInfo(long solutionId) {
        // Click counting is best effort: any failure is logged with the solution id and swallowed.
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("id", solutionId);
            uploadSolutionApi(params, CLICKSTATISTICS);
        } catch (Throwable t) {
            LOGGER.warn("上传云端方案包点击统计接口失败,方案ID：" + solutionId, t);
        }
    }

    /**
     * 上传反馈记录信息
     *
     * @param solutionId
     */
    public static void uploadSolutionFeedBackInfo(long solutionId, Map<String, Object> params) {
        // The caller's map is modified in place: "id" is added here, and buildCommonParam later
        // adds the command, tenant, account and timestamp before it becomes the "content" value.
        params.put("id", solutionId);
        uploadSolutionApi(params, FEEDBACK);
    }

    /**
     * 点赞或取消点赞
     *
     * @param solutionId
     */
    public static Map uploadSolutionEnjoy(long solutionId, Map<String, Object> params) {
        // Same in-place use of the caller's map as feedback; the parsed cloud reply is returned so
        // the caller can read the result.
        params.put("id", solutionId);
        return uploadSolutionApi(params, ENJOY);
    }

    /**
     * 获取点赞数量
     *
     * @param solutionId
     */
    public static Map getEnjoyCount(long solutionId) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", solutionId);
        return uploadSolutionApi(params, GET_ENJOY_COUNT);
    }

    /**
     * 按指定命令调用云端解决方案统计接口
     *
     * @param params
     * @param command
     */

    public static Map uploadSolutionApi(Map<String, Object> params, String command) {
        Map<String, Object> appInfo = PublicResourceUtil.getAppInfo();
        String url = getServerUrl(appInfo);
        Map<String, Object> param = buildCommonParam(params, command);
        String result = sendHttRequest(appInfo, url, param);
        // The raw reply text is parsed and cast to a Map; a reply without a "message" value, or
        // with an empty one, counts as success.
        Map<String, Object> res = (Map) Script.parseJson(result);
        if (res != null && StringUtils.isNotEmpty(D.s(res.get("message")))) {
            // The cloud's message is placed in a localized "cloud API request failed" text, so
            // callers such as checkCloudApi can search the exception message for it.
            throw new IscBizException(String.format(ResManager.loadKDString("云端API请求失败，%s", "SolutionSyncCloudUtil_10", "isc-iscb-platform-core", new Object[0]),
                    D.s(res.get("message"))));
        }
        // Callers test this for null before reading "data", because the check above lets a null
        // parse result through.
        return res;
    }

    /**
     * 查询云端解决方案列表
     *
     * @param api
     * @param params
     * @return
     */
    public static List<Map<String, Object>> queryCloudSolutionList(String api, Map<String, Object> params) {
        Map<String, Object> appInfo = PublicResourceUtil.getAppInfo();
        String serverUrl = D.s(appInfo.get("server_url"));
        // Adds a trailing slash only when one is missing, so a server_url of "abc" or "abc/" both
        // give "abc/" + api.
        serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        String url = serverUrl + api;
        // The caller's params are sent as the body as they are, without the "content" wrapper or
        // tenant fields used by the statistics calls.
        Map<String, Object> headers = PublicResourceUtil.getHeaders(appInfo, params);
        headers.put("Accept", "application/json");
        HttpConnectionDecorator decorator = new HttpConnectionDecorator(new HashMap<>(), headers);
        byte[] bs = JSON.toJSONString(params).getBytes(StandardCharsets.UTF_8);
        InputStream in = NetUtil.httpAccess(url, "POST", bs, "application/json", decorator, NetUtil.TIMEOUT);
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        // getResult reads and closes the stream and returns the "data.rows" list.
        return getResult(reader);
    }


    /**
     * 发送请求
     *
     * @param appInfo
     * @param url
     * @param param
     * @return
     */
    public static String sendHttRequest(Map<String, Object> appInfo, String url, Map<String, Object> param) {
        // getHeaders receives the same map that is serialised as the body below, so the body must
        // be complete before this method is called.
        Map<String, Object> headers = PublicResourceUtil.getHeaders(appInfo, param);
        headers.put("Accept", "application/json");
        HttpConnectionDecorator decorator = new HttpConnectionDecorator(new HashMap<>(), headers);
        byte[] bs = JSON.toJSONString(param).getBytes(StandardCharsets.UTF_8);
        InputStream in = NetUtil.httpAccess(url, "POST", bs, "application/json", decorator, NetUtil.TIMEOUT);
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        // Returns the reply as raw text; callers do the JSON parsing and the "message" check.
        return NetUtil.readText(reader);
    }

    /**
     * 构建部署统计的参数
     *
     * @param solutionId
     * @param success
     * @param failed
     * @param omitted
     * @param status
     * @return
     */
    private static Map<String, Object> buildUploadSolutionDeployParam(long solutionId, int success, int failed, int omitted, String status) {
        Map<String, Object> params = new HashMap<>();
        // Field names expected by the deployStatistics command; the counts are sent exactly as the
        // deployment reported them.
        params.put("status", status);
        params.put("successCount", success);
        params.put("failedCount", failed);
        params.put("omittedCount", omitted);
        params.put("id", solutionId);
        return buildCommonParam(params, DEPLOYSTATISTICS);
    }

    /**
     * 构建公共参数
     *
     * @param params
     * @param command
     * @return
     */

    private static Map<String, Object> buildCommonParam(Map<String, Object> params, String command) {
        // Reads tenant and account from the current thread's request context, so this must run
        // inside a request context.
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        params.put("command", command);
        params.put("tenantId", tenantId);
        params.put("accountId", accountId);
        // Milliseconds at build time, added to every wrapped request.
        params.put("timestamp", System.currentTimeMillis());
        // The final body has the form {"content": {...params, command, tenantId, accountId,
        // timestamp}}.
        Map<String, Object> data = new HashMap<>();
        data.put("content", params);
        return data;
    }

    /**
     * 获取本地解决方案包ID
     *
     * @param id 导入id
     * @return
     */
    private static long getSolutionId(long id) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // Only import headers whose resource type is the solution center entity match; any
            // other import id yields no row.
            String sql = "SELECT fres_id FROM t_iscb_dts_imp_header WHERE fid = ? and fres_type = '解决方案管理(isc_solution_center_m)'";
            List<Object> params = Collections.singletonList(id);
            List<Integer> types = Collections.singletonList(Types.BIGINT);
            DataRow row = DbUtil.executeRow(cn, sql, params, types);
            // A missing row or a non-positive fres_id both map to 0, which
            // uploadSolutionDeployInfo treats as "skip upload".
            if (row == null || D.l(row.get("fres_id")) <= 0) {
                return 0L;
            }
            return D.l(row.get("fres_id"));
        } finally {
            // The connection is released in finally, so it is closed on both the return paths and
            // on a query failure.
            DbUtil.close(cn, false);
        }
    }

    private static String getServerUrl(Map<String, Object> appInfo) {
        String serverUrl = D.s(appInfo.get("server_url"));
        serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        return serverUrl + UPLOAD_SOLUTION_STATISTICS;
    }

    /**
     * Wraps the query itself under "content" with only a command and a timestamp; unlike
     * buildCommonParam, it adds no tenantId or accountId.
     */
    public static Map getCloudSolution(Map<String, Object> queryParam) {
        Map<String, Object> appInfo = PublicResourceUtil.getAppInfo();
        String url = getServerUrl(appInfo);
        queryParam.put("command", GET_CLOUD_SOLUTION);
        queryParam.put("timestamp", System.currentTimeMillis());
        Map<String, Object> param = new HashMap<>();
        param.put("content", queryParam);
        String result = sendHttRequest(appInfo, url, param);
        Map<String, Object> res = (Map) Script.parseJson(result);
        if (res != null && StringUtils.isNotEmpty(D.s(res.get("message")))) {
            String message = D.s(res.get("message"));
            // A cloud authentication failure is swapped for a localized hint that tells the user
            // where to apply for a resource access key.
            if (message.indexOf("认证信息不正确") > -1) {
                message = ResManager.loadKDString("认证信息不正确，请通过【集成服务云】→【资源中心】→【应用密钥申请】申请公共资源云资源访问权限", "SolutionSyncCloudUtil_16", "isc-iscb-platform-core", new Object[0]);
            }
            throw new IscBizException(String.format(ResManager.loadKDString("云端API请求失败，%s", "SolutionSyncCloudUtil_10", "isc-iscb-platform-core", new Object[0]), message));
        }
        return res;
    }

    public static boolean getCurrentUserEnjoy(long solutionId) {
        Map<String, Object> params = new HashMap<>();
        // Asks the cloud whether the current user, sent as "enjoyId", has liked this solution.
        params.put("enjoyId", RequestContext.get().getCurrUserId());
        params.put("id", solutionId);
        Map map = uploadSolutionApi(params, GET_USER_ENJOY);
        // A null reply gives false; otherwise the reply's "data" value decides the result.
        return map == null ? false : D.x(map.get("data"));
    }

    private static List<Map<String, Object>> getResult(Reader reader) {
        try {
            String result = NetUtil.readText(reader);
            Map<String, Object> res = (Map) Script.parseJson(result);
            // When the reply's "status" fails the check, a KDBizException is thrown whose text
            // includes the whole parsed reply.
            if (!D.x(res.get("status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("校验获取的云端数据失败，原因是:%s",
                        "SolutionSyncCloudUtil_11", "isc-iscb-platform-core", new Object[0]), res));
            }
            // On success the reply must contain data.rows; that list is returned as it is, without
            // copying.
            return (List<Map<String, Object>>) ((Map) res.get("data")).get("rows");
        } finally {
            // The reader is closed in finally on both the success path and the throw path.
            DbUtil.close(reader);
        }
    }


    public static boolean checkCloudApi(long solutionId) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("id", solutionId);
            //校验云端解决方案是否存在或已下架
            Map map = uploadSolutionApi(params, CHECKAPI);
            return map == null ? false : D.x(map.get("data"));
        } catch (Exception e) {
            // uploadSolutionApi puts the cloud message into its exception text; the off-shelf or
            // not-found cases are turned into a feedback-specific message, and every other
            // exception is rethrown unchanged.
            if (e.getMessage().contains("解决方案在云端已下架") || e.getMessage().contains("解决方案在云端不存在")) {
                throw new KDBizException(ResManager.loadKDString("当前方案云端不存在或已下架，无法进行反馈。", "SolutionSyncCloudUtil_9", "isc-iscb-platform-core", new Object[0]));
            }
            throw e;
        }
    }
}
