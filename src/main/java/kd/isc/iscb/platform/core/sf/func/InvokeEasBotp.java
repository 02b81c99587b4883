/*
 * Script function EAS_BOTP: it normalizes the source-id argument into a list and passes it to the
 * connection factory's invokeBotp, together with an optional proxy user and extension map. It
 * returns whatever that call yields.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class InvokeEasBotp implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // EAS_BOTP(connection,number,id,user,extendInfo)
        ConnectionWrapper cn = (ConnectionWrapper) args[0];
        String botpNumber = D.s(args[1]);
        Object id = args[2];
        List<String> idList = asList(id);
        String proxy_user = null;
        Map<String, Object> extendInfo = null;
        // Only a count of exactly four or five args sets these values. Any other count passes both
        // the proxy user and the extension map as null.
        if (args.length == 4) {
            proxy_user = D.s(args[3]);
        } else if (args.length == 5) {
            proxy_user = D.s(args[3]);
            extendInfo = (Map<String, Object>) args[4];
        }
        return cn.getFactory().invokeBotp(cn, botpNumber, idList, proxy_user, extendInfo);
    }

    /**
     * A single id string is wrapped in an immutable one-element list, and a List is passed through
     * as is. Null or any other type, for example a Long, throws IllegalArgumentException with the
     * value in the message.
     */
    private List<String> asList(Object id) {
        List<String> idList;
        if (id instanceof String) {
            idList = Collections.singletonList((String) id);
        } else if (id instanceof List) {
            idList = (List<String>) id;
        } else {
            throw new IllegalArgumentException(String.format(ResManager
                .loadKDString("第三个参数应该为不为空的源单id值，而实际传入了:%s", "InvokeEasBotp_1",
                    "isc-iscb-platform-core", new Object[0]),
                id));
        }
        return idList;
    }

    @Override
    public String name() {
        return "EAS_BOTP";
    }
}
