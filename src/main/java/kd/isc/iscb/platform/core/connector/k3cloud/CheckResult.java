/*
 * Inspects a response from the remote service and retries the call when the response reports a
 * failure. A response is either a map or a nested list whose first element's first element is the
 * response map; the status is read from Result.ResponseStatus. A session-lost message triggers
 * repeated re-login and re-invoke with growing waits. A deadlock message triggers one retry after
 * five seconds, and any other error is thrown as IscBizException. Retries reuse the stored URL,
 * request parameters and context, so each instance belongs to one call.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;

public class CheckResult {

    private static final Log log = LogFactory.getLog(CheckResult.class);
    /**
     * Holds the original request parameters, which are re-encoded through K3CloudUtil on every
     * retry.
     */
    private List<Object> params;
    private String url;
    private K3CloudProxyContext ctx;

    public CheckResult(K3CloudProxyContext ctx, List<Object> params, String url) {
        this.ctx = ctx;
        this.params = params;
        this.url = url;
    }

    /**
     * Empty input is returned as is. For a list, only result.get(0).get(0) is examined, and if
     * that is not a map the list is returned unchecked. Input that is neither a list nor a map
     * yields null.
     */
    public Object check(Object result) {

        Object checkResult = null;

        if (ObjectUtils.isEmpty(result)) {
            return result;
        }

        if (result instanceof List) {
            Object re = ((List) ((List) result).get(0)).get(0);
            if (!(re instanceof Map)) {
                return result;
            }
            checkResult = check((Map<String, Object>) re);
        } else if (result instanceof Map) {
            checkResult = check((Map<String, Object>) result);
        }

        return checkResult;
    }

    /**
     * The Result map must be present. A missing ResponseStatus counts as success. On failure, only
     * the first entry of Errors is inspected, and its message is matched by substring.
     */
    private Object check(Map<String, Object> responseResult) {

        Map<String, Object> result = (Map<String, Object>) responseResult.get("Result");
        Map<String, Object> responseStatus = (Map<String, Object>) result.get("ResponseStatus");
        Object retryResult = null;
        if (null != responseStatus && responseStatus.get("IsSuccess").equals(Boolean.FALSE)) {
            Map<String, Object> errors = ((List<Map<String, Object>>) responseStatus.get("Errors")).get(0);
            String message = D.s(errors.get("Message"));
            if ((null != message && message.contains("会话信息已丢失，请重新登录"))) {
                retryResult = loginFailedRetryInvoke();
            } else if (null != message && message.contains("死锁")) {
                retryResult = deadLockRetryInvoke();
            } else {
                throw new IscBizException(D.s(errors));
            }
        }
        // A retry's response replaces the original. Without a retry, the input map is returned;
        // for list input this is the inner map, not the list.
        return retryResult == null ? responseResult : retryResult;
    }

    // 执行死锁重试
    private Object deadLockRetryInvoke() {

        // 等待5S
        try {
            // An interrupt only logs a warning, and the single retry still runs.
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
            log.warn("星空接口返回死锁信息，执行线程睡眠5S然后重试调用时，线程睡眠失败。");
        }

        // Reuses the cookie already cached for this config without logging in again, unlike the
        // session-lost path.
        Object response = NetUtil.asyncHttpInvoke(this.url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));

        // Every path returns the same response. The checks exist so that checkIsSuccess throws
        // when the retried response still reports failure or lacks Result or ResponseStatus.
        if (response instanceof Map) {
            if (checkIsSuccess((Map<String, Object>) response)) {
                return response;
            }
        } else if (response instanceof List) {
            Object re = ((List) ((List) response).get(0)).get(0);
            if (re instanceof Map) {
                if (checkIsSuccess((Map<String, Object>) re)) {
                    return response;
                }
            }
        }

        return response;
    }

    // 检查调用是否成功
    private boolean checkIsSuccess(Map<String, Object> responseResult) {

        Map<String, Object> result = (Map<String, Object>) responseResult.get("Result");
        if (ObjectUtils.isEmpty(result)) {
            throw new IscBizException(String.format(ResManager.loadKDString("调用星空URL:%1$s,返回结果中Result参数为：%2$s",
                    "CheckResult_7", "isc-iscb-platform-core"), this.url, result));
        }

        Map<String, Object> responseStatus = (Map<String, Object>) result.get("ResponseStatus");
        if (ObjectUtils.isEmpty(responseStatus)) {
            throw new IscBizException(String.format(ResManager.loadKDString("调用星空URL:%1$s,返回结果中ResponseStatus参数为：%2$s",
                    "CheckResult_8", "isc-iscb-platform-core"), this.url, responseStatus));
        }

        if (responseStatus.get("IsSuccess").equals(Boolean.FALSE)) {
            Object errors = responseStatus.get("Errors");
            throw new IscBizException(D.s(errors));
        }
        return true;
    }

    /**
     * Loops over re-login and re-invoke until checkError accepts a response, the response is not
     * map-shaped, or checkMaxLimit throws.
     */
    private Object loginFailedRetryInvoke() {
        int count = 0;
        while (true) {
            Object result = tryInvoke();
            if (result instanceof Map) {
                if (checkError((Map<String, Object>) result)) {
                    return result;
                }
                count = checkMaxLimit(count);
            } else if (result instanceof List) {
                Object re = ((List) ((List) result).get(0)).get(0);
                if (re instanceof Map) {
                    if (checkError((Map<String, Object>) re)) {
                        return result;
                    }
                    count = checkMaxLimit(count);
                } else {
                    return result;
                }

            } else {
                return result;
            }
        }
    }

    /**
     * Counts a failed attempt, then waits 6 seconds times the new count. The first failure sleeps
     * 6 s and the second sleeps 12 s. The third failure throws without sleeping, so at most three
     * login attempts are made.
     */
    public int checkMaxLimit(int count) {
        if (++count >= 3) {
            throw new IscBizException(ResManager.loadKDString("数据集成过程中发现星空服务的登录操作存在异常，已重试登录3次仍然无法登录成功，请检查星空服务器当前状态是否正常。",
                    "CheckResult_9", "isc-iscb-platform-core"));
        }
        D.sleep(6L * count * 1000);
        return count;
    }


    private Object tryInvoke() {
        // The cookie is refreshed before each attempt so that the invocation carries a new
        // session.
        refreshCookie();
        return NetUtil.asyncHttpInvoke(this.url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
    }

    private void refreshCookie() {
        CookieCache.connectCloud(ctx);
    }

    /**
     * Returns true when no failure is reported, and false for a session-lost message so that the
     * loop keeps retrying. Any other error, including deadlock, is thrown, because this path does
     * not retry it.
     */
    public boolean checkError(Map<String, Object> responseResult) {

        Map<String, Object> result = (Map<String, Object>) responseResult.get("Result");
        Map<String, Object> responseStatus = (Map<String, Object>) result.get("ResponseStatus");
        if (null != responseStatus && responseStatus.get("IsSuccess").equals(Boolean.FALSE)) {
            Map<String, Object> errors = ((List<Map<String, Object>>) responseStatus.get("Errors")).get(0);
            String message = D.s(errors.get("Message"));
            if (null != message && message.contains("会话信息已丢失，请重新登录")) {
                return false;
            } else {
                throw new IscBizException(D.s(errors));
            }
        } else {
            return true;
        }
    }
}
