/*
 * Script function that sends an HTTP PATCH. Its arguments are the url, the body text, the charset
 * and then headers from argument 3 onward, and it returns the map that ApacheHttpUtil produces.
 */
package kd.isc.iscb.platform.core.fn.ext.apachehttp;

import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.HttpHeaderUtil;

/*
 * PATCH
 *
 */
public class ApacheHttpPatch implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        String url = D.s(args[0]);
        String data = D.s(args[1]);
        String charset = D.s(args[2]);
        Map<String, Object> headers = HttpHeaderUtil.copyHeaders(args, 3);
        return ApacheHttpUtil.httpPatch(url, data, charset, headers);
    }

    @Override
    public String name() {
        return "ApacheHttpPatch";
    }
}
