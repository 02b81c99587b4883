/*
 * Provides the script function search(conn, filter[, scope]). It searches under the base DN in the
 * connection's attr1 config field and returns one attribute map per matching entry.
 */
package kd.isc.iscb.platform.core.connector.ldap.functions;

import javax.naming.directory.SearchControls;
import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ldap.LdapConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class Search implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Accepts only two or three arguments. A null array, one argument, or four or more
        // arguments all throw.
        if (args == null || args.length < 2 || args.length > 3) {
            throw new IscBizException(ResManager.loadKDString("参数个数不匹配","Ldap_0","isc-iscb-platform-core"));
        }
        LdapConnectionWrapper cn = (LdapConnectionWrapper) args[0];
        String filter = D.s(args[1]);
        DynamicObject cfg = cn.getConfig();
        String baseDN = cfg.getString("attr1");
        int searchScope = getSearchScope(args);
        try {
            return cn.search(baseDN,filter,searchScope);
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }
    private int getSearchScope(Object[] args) {
        // With three arguments, args[2] converted by D.i becomes the scope. With two, the search
        // defaults to SUBTREE_SCOPE, which covers the base entry and every entry beneath it.
        return  args.length==3?D.i(args[2]): SearchControls.SUBTREE_SCOPE;
    }

    @Override
    public String name() {
        return "search";
    }
}
