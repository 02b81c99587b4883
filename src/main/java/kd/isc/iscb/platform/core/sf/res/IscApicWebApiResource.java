/*
 * Wraps a stored WebAPI as a script function that sends a request through WebApiDispatcher. The
 * WebApi is loaded once when the function is created and reused by every call.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * ISC标准API
 */
public class IscApicWebApiResource extends Resource {
    public IscApicWebApiResource(ResourceCategory category, long id, String name, String title) {
        super(category, id, name, title);
    }

    @Override
    public Object eval(ScriptContext ctx) {
        WebApi webApi = WebApi.get(getId());
        return new NativeFunction() {
            @Override
            public Object call(ScriptContext ctx, Object[] args) {
                Map<String, Object> body = getReqBodyMap(args);
                // Only the three-argument form passes the header and query maps; with one, two or
                // more than three arguments, only the body from the first argument is sent.
                if (args.length == 3) {
                    Map<String, Object> head = (Map<String, Object>) args[1];
                    Map<String, Object> queryParam = (Map<String, Object>) args[2];
                    return WebApiDispatcher.execute(webApi, body, head, queryParam);
                }
                return WebApiDispatcher.execute(webApi, body);
            }

            // With no arguments an empty body map is sent; otherwise the first argument must be a
            // Map or the cast fails.
            private Map<String, Object> getReqBodyMap(Object[] args) {
                Map<String, Object> body;
                if (args.length == 0) {
                    body = new HashMap<>(1);
                } else {
                    body = (Map<String, Object>) args[0];
                }
                return body;
            }

            @Override
            public String name() {
                return IscApicWebApiResource.this.name();
            }
        };
    }
}
