package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;

/**
 * 会计事件接入方法
 */
public class AccountEventUtil {

    /**
     * 调用会计事件
     */
    public static Object invokeEvent(Map<String, Object> params) {
        Object org = params.get("org");
        if (org != null) {
            // The org value is turned into a string before serialization, and this changes the
            // caller's map in place.
            params.put("org", D.s(org));
        }
        // The request body has the form {"datas":[params]}, so each call saves exactly one record.
        List<Map<String, Object>> datas = new ArrayList<>();
        datas.add(params);
        Map<String, Object> requestObject = new HashMap<>();
        requestObject.put("datas", datas);
        Object response = DispatchServiceHelper.invokeBOSService("ai", "OperationWebApi",
                "save", new Object[]{"ai_event", JSON.toJSONString(requestObject)});

        return response;
    }

    /**
     * 获取所有的会计事件接入元数据
     */
    public static Map<String, MetaType> getAllEvent() {
        // An empty filter array loads every record, reading only the number field.
        DynamicObject[] list = BusinessDataServiceHelper.load("ai_eventclass", "number", new QFilter[0]);
        Map<String, MetaType> metas = new HashMap<>(list.length);
        for (DynamicObject o : list) {
            metas.put(AccountEvent.PROTOCOL + "://" + o.getString("number"), MetaType.SERVICE);
        }
        return metas;
    }

}
