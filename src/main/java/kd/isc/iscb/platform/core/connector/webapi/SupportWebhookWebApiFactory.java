/*
 * A web API connection factory whose three webhook operations each run a compiled script.
 * bindWebhookEventScript must be called first, because the script fields stay null until it
 * compiles them. Register and unregister evaluate against the factory's own context plus
 * "Relogin", with the event as $data. Message handling instead uses SessionCache.createContext
 * with no session. In each case a failure is passed to ConnectionWrapper.rewrite with the
 * connection, and the same exception is then rethrown.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.script.Script;

public class SupportWebhookWebApiFactory extends WebApiConnectionFactory implements SupportWebhookEvent {
    private Script registerWebhookEventScript;
    private Script unregisterWebhookEventScript;
    private Script webhookMsgHandleScript;

    @Override
    public void bindWebhookEventScript(String registerWebhookEventScript, String unregisterWebhookEventScript, String webhookMsgHandleScript) {
        // All three scripts are compiled here, so a bad script surfaces at bind time rather than
        // when the event fires.
        this.registerWebhookEventScript = Script.compile(registerWebhookEventScript);
        this.unregisterWebhookEventScript = Script.compile(unregisterWebhookEventScript);
        this.webhookMsgHandleScript = Script.compile(webhookMsgHandleScript);
    }

    @Override
    public boolean supportWebhookEvent() {
        return true;
    }

    @Override
    public void registerWebhookEvent(ConnectionWrapper cn, Map<String, Object> event) {
        try {
            Map<String, Object> ctx = generateCtx(cn);
            ctx.put("$data", event);

            registerWebhookEventScript.eval(ctx);
        } catch (Exception e) {
            // rewrite gets the exception and the connection before the same instance is rethrown,
            // so callers see the original exception type.
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    @Override
    public void unregisterWebhookEvent(ConnectionWrapper cn, Map<String, Object> event) {
        try {
            Map<String, Object> ctx = generateCtx(cn);
            ctx.put("$data", event);

            unregisterWebhookEventScript.eval(ctx);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    @Override
    public Object webhookMsgHandle(ConnectionWrapper cn, Map<String, Object> data) {
        try {
            // The $session is null here, and no Relogin function is added to this context.
            Map<String, Object> ctx = SessionCache.createContext(cn.getConfig(), null, getExtensions());
            ctx.put("$data", data);
            // 数据分流脚本固定参数：$data，必须要有这里的返回结果
            return webhookMsgHandleScript.eval(ctx);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    private Map<String, Object> generateCtx(ConnectionWrapper cn) {
        // This calls the config-based generateCtx inherited from the factory; this overload only
        // adds the connection-bound Relogin function.
        Map<String, Object> ctx = generateCtx(cn.getConfig());
        ctx.put("Relogin", new ReloginFunction(cn));
        return ctx;
    }
}
