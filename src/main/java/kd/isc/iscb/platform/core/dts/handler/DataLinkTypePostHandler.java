/*
 * Adjusts an imported connection type before saving. An existing isc_connection_type row with the
 * same id keeps its enable and domain values, and an empty permit defaults to all three write
 * operations.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 数据总线接口类型导入后置处理器
 */
public class DataLinkTypePostHandler implements PostHandler{
    @Override
    public void handle(DynamicObject o) {
        QFilter[] filters = {new QFilter("id","=",o.get("id"))};
        DynamicObject object = QueryServiceHelper.queryOne("isc_connection_type", "enable,domain", filters);
        if(object != null){
            //沿用已有记录的enable和domain
            o.set("enable",object.getString("enable"));
            o.set("domain",object.getString("domain"));
        }

        handlePermit(o);
    }

    private void handlePermit(DynamicObject o){
        // Entity types that have no permit field are left unchanged.
        boolean existPermit = o.getDataEntityType().getProperties().containsKey("permit");
        if(existPermit){
            String permit = D.s(o.get("permit"));
            if(permit == null){
                // The value is comma-delimited, with a comma before and after each of INSERT,
                // UPDATE and DELETE.
                o.set("permit",",INSERT,UPDATE,DELETE,");
            }
        }
    }

}
