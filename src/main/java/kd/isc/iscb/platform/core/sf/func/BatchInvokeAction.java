/*
 * Script function $batch_action: it runs one business action over a batch of records through the
 * connection's factory, then reshapes each returned Response into a plain map for scripts.
 * Arguments are positional: connection, entity, records, key field name, judge fields and action
 * name, then an optional proxy user and optional action parameters.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class BatchInvokeAction implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        ConnectionWrapper cn = (ConnectionWrapper) args[0];
        String entity = D.s(args[1]);
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) args[2];
        String pk = D.s(args[3]);
        Map<String, List<String>> judgeFields = (Map<String, List<String>>) args[4];
        String action = D.s(args[5]);
        String proxy_user = args.length >= 7 ? D.s(args[6]) : null;
        // The factory always gets this map, even when it is empty. With eight args, for example
        // action "save" and params {a=1}, it becomes {save={a=1}}, keyed by the action name.
        Map<String, Object> targetActionParams = new LinkedHashMap<>();
        if (args.length >= 8) {
            Map<String, Object> actionParams = (Map<String, Object>) args[7];
            targetActionParams.put(action, actionParams);
        }
        List<Response> responses = cn.getFactory().doBatchBizAction(cn, entity, dataList, pk, judgeFields, action, targetActionParams, proxy_user);
        List<Map<String, Object>> results = new ArrayList<>(responses.size());
        for (Response response : responses) {
            // One map is built per response, kept in response order. The id sits under the
            // caller's key field name, so pk "billno" gives {billno=<id>, $action=<type name>,
            // $entry_mapping=...}.
            Map<String, Object> result = new HashMap<>(8);
            result.put(pk, response.getId());
            result.put("$action", response.getType().name());
            result.put("$entry_mapping", response.getEntryMappings());
            // $error_message is only added when the response has one, so a result without the key
            // carries no error text.
            if (response.getErrorMessage() != null) {
                result.put("$error_message", response.getErrorMessage());
            }
            results.add(result);
        }
        return results;
    }

    @Override
    public String name() {
        return "$batch_action";
    }
}
