/*
 * Script function __GET_CONNECTION: it looks up a data-source configuration by its number and
 * returns a connection built from that configuration's id.
 */
package kd.isc.iscb.platform.core.sf.func;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class GetConnection implements NativeFunction {

    @Override
    public String name() {
        return "__GET_CONNECTION";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        String number = D.s(args[0]);
        // A null number skips the lookup and falls through to the "code required" exception at the
        // end.
        if (number != null) {
            DynamicObject cfg = ConnectionConfig.getByNumber(number);
            // An unknown number raises a localized error that quotes the number, rather than
            // returning null.
            if (cfg == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("未找到编码为%s的数据源配置。", "GetConnection_1",
                    "isc-iscb-platform-core", new Object[0]), number));
            }
            // The connection is resolved from the config record's id, not from the number passed
            // in.
            return DataSourceResource.getConnectionByDbLink(cfg.getLong("id"));
        }
        throw new IscBizException(ResManager.loadKDString("必须提供系统连接的编码。", "GetConnection_0",
            "isc-iscb-platform-core", new Object[0]));
    }
}
