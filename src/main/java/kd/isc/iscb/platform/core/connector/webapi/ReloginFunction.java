/*
 * Script function "Relogin", which drops the cached login for its connection and runs the login
 * script again, returning the new login info. Any arguments passed from the script are ignored.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ReloginFunction implements NativeFunction {

    private ConnectionWrapper cn;

    public ReloginFunction(ConnectionWrapper cn) {
        this.cn = cn;
    }

    @Override
    public String name() {
        return "Relogin";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        DynamicObject cfg = cn.getConfig();
        WebApiConnectionFactory factory = (WebApiConnectionFactory) cn.getFactory();
        // The entry must be removed first; otherwise getLoginInfo would return the old cached
        // value instead of logging in again.
        SessionCache.removeLoginInfo(cfg);
        return SessionCache.getLoginInfo(cfg, factory.getLoginScript(), factory.getExtensions());
    }
}
