/*
 * Provides the script function list(conn), which lists the children of the base DN stored in the
 * connection's attr1 config field. Any other number of arguments, or a null argument array, throws
 * a parameter-count error. Naming failures are rethrown as IscBizException.
 */
package kd.isc.iscb.platform.core.connector.ldap.functions;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ldap.LdapConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class List implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args != null && args.length == 1) {
            LdapConnectionWrapper cn = (LdapConnectionWrapper) args[0];
            try {
                return cn.list(cn.getConfig().getString("attr1"));
            } catch (Exception e) {
                throw new IscBizException(e);
            }
        }
        throw new IscBizException(ResManager.loadKDString("参数个数不匹配","Ldap_0","isc-iscb-platform-core"));
    }

    @Override
    public String name() {
        return "list";
    }
}
