/*
 * Sends connection-status notices for a database link, throttled per notification.
 * checkAndSendMessage finds the link's enabled isc_link_notification records and checks each one
 * against its last-send time, kept in the ISCB_NF app cache. When a send is allowed it marks the
 * link failed, fills a message template from the link's properties and the error, and sends to
 * internal users and to outside recipients by short message. enable and disable seed or clear a
 * notification's cache entry.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.connector.notice.LinkPropertyEnum;
import kd.isc.iscb.platform.core.constant.LicenseType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class DblinkMessageUtil {

    private static final IAppCache cache = AppCache.get("ISCB_NF");
    /**
     * One hour in milliseconds (3,600,000), the minimum gap between two notices for one
     * notification.
     */
    private static final long HOUR = 60 * 60 * 1000;

    public static final String ERROR_INFO = "error_info";
    public static final String ERROR_MESSAGE = "error_message";

    /**
     * Logs under MessageSender's name rather than this class.
     */
    private static final Log log = LogFactory.getLog(MessageSender.class);

    private static void checkAndSendMes(DynamicObject dblink, Throwable errorInfo) {

        // Any failure in lookup or sending is logged as a warning and swallowed, so callers never
        // see an exception from notification.
        try {
            DynamicObjectCollection noticeIds = getNoticeId(dblink);
            for (DynamicObject noticeId : noticeIds) {
                String id = noticeId.getString("id");
                DynamicObject notice = BusinessDataServiceHelper.loadSingle(id, "isc_link_notification");
                long lastNoticeTime =  D.l(cache.get(id, Long.class));//上次通知时间
                if (isAllowedToSend(D.l(lastNoticeTime), dblink)) {
                    // The state is changed only on the in-memory link, so that the state
                    // placeholder renders as failure text; this method does not save it.
                    dblink.set("state", "F");
                    sendMessage(notice, dblink, errorInfo);
                    // The send time is recorded only after sendMessage returns; if sending throws,
                    // the catch skips this line and the next check is not throttled.
                    updateLastNoticeTime(id);
                }
            }
        } catch (Exception e) {
            log.warn("连接通知配置失败" + e);
        }

    }

    public static void checkAndSendMessage(DynamicObject dblink) {
        checkAndSendMes(dblink, null);
    }

    public static void checkAndSendMessage(DynamicObject dblink, Throwable errorInfo) {
        checkAndSendMes(dblink, errorInfo);
    }

    private static DynamicObjectCollection getNoticeId(DynamicObject dblink) {
        QFilter qFilter = new QFilter("dblink_id", "=", dblink.get("id"));
        //仅启用的通知能改变缓存信息
        qFilter.and("state", "=", "1");
        return QueryServiceHelper.query("isc_link_notification", "id", new QFilter[]{qFilter});
    }

    public static void enable(String noticeId) {
        // Storing 0 means the first check after enabling is already an hour past, so a notice can
        // go out at once.
        cache.put(noticeId, 0L);
    }

    public static void disable(String noticeId) {
        cache.remove(noticeId);
    }

    private static void updateLastNoticeTime(String id) {
        cache.put(id, System.currentTimeMillis());
    }

    private static boolean isAllowedToSend(long lastNoticeTime, DynamicObject dblink) {
        String state = dblink.getString("state");
        // An empty or "S" state returns true at once, so the hourly limit is not applied.
        if (CommonUtil.isEmpty(state) || "S".equals(state)) {
            log.warn("不满足发送条件，状态是[" + state + ']');
            return true;
        }
        long now = System.currentTimeMillis();
        // Example: last notice at 10:00 and now 10:30 gives 1,800,000 < HOUR, so the send is
        // blocked; at 11:00 it is allowed. Math.abs also lets a last time more than an hour in the
        // future pass.
        boolean b = (Math.abs(now - lastNoticeTime) >= HOUR);
        if (b) {
            log.warn("连接配置" + dblink.get("number") + "即将发送通知");
        } else {
            log.warn("不满足发送条件,当前时间[" + now + "],上次通知时间[" + lastNoticeTime + ']');
        }
        return b;
    }

    private static void sendMessage(DynamicObject notice, DynamicObject dblink, Throwable errorInfo) {
        List<String> properties = getSetProperties();
        String content = getSmartStrContent(notice, dblink, properties, errorInfo);
        String person = notice.getString("person");
        // Each channel is skipped when its recipient field is empty, and a notice with both fields
        // set goes out on both.
        if (!StringUtil.isEmpty(person)) {
            MessageNoticeUtil.sendCosmicMessage(person, content, notice);
        }
        String outsidePerson = notice.getString("outsideperson");
        if (!StringUtil.isEmpty(outsidePerson)) {
            SendMsgUtil.sendShortMesagge(outsidePerson, content);
        }
    }

    private static String getDefaultContent() {
        return ResManager.loadKDString("#{name} :#{number}，连接状态：#{state}；服务器IP：#{server_ip},"
            + " 端口：#{server_port}, 许可状态#{license_info}。", "DblinkMessageUtil_0", "isc-iscb-platform-core");
    }

    private static String getSmartStrContent(DynamicObject notice, DynamicObject dblink, List<String> properties, Throwable err) {
        String msg =
            StringUtils.isEmpty(notice.getString("msg_content")) ? getDefaultContent() : notice.getString("msg_content");
        // The template is placed in the map under msg and evaluated by this script against the
        // same map, which also holds every link property and both error texts. msg is put after
        // the properties, so it overwrites any property of that name.
        String scriptStr = "$$(msg)";
        Map<String, Object> data = getDataMap(dblink, properties);
        data.put("msg", msg);
        // err is null when the one-argument checkAndSendMessage was used.
        data.put(ERROR_INFO, StringUtil.toString(err));
        data.put(ERROR_MESSAGE, StringUtil.getCascadeMessage(err));
        Script script = Script.compile(scriptStr);
        return (String) script.eval(data);
    }

    private static Map<String, Object> getDataMap(DynamicObject dynamicObject, List<String> properties) {
        Map<String, Object> data = new HashMap<>(properties.size());
        for (String property : properties) {
            data.put(property, getProperty(dynamicObject, property));
        }
        return data;
    }

    public static String getProperty(DynamicObject dblink, String propertyName) {
        // Special cases turn raw values into display text: users become names, dates go through
        // String.valueOf, state "F" becomes the failure text and any other state the normal text,
        // and license and connection type codes are looked up. Every other property is returned as
        // its raw string.
        if ("creator".equals(propertyName) || "modifier".equals(propertyName)) {
            return getUserName(dblink, propertyName);
        } else if ("createtime".equals(propertyName) || "modifytime".equals(propertyName)) {
            return String.valueOf(dblink.getDate(propertyName));
        } else if ("state".equals(propertyName)) {
             return "F".equals(dblink.getString(propertyName)) ? ResManager.loadKDString("异常","DblinkMessageUtil_1","isc-iscb-platform-core") : ResManager.loadKDString("正常","DblinkMessageUtil_2"
                 ,"isc-iscb-platform-core");
        } else if ("license_info".equals(propertyName)) {
            return getLicenseInfo(dblink, propertyName);
        } else if ("database_type".equals(propertyName)) {
            return getLinkType(dblink, propertyName);
        }
        return dblink.getString(propertyName);
    }

    public static String getUserName(DynamicObject dblink, String propertyName) {
        DynamicObject user =  dblink.getDynamicObject(propertyName);
        if (user != null) {
            return user.getString("name");
        }
        return null;
    }

    public static String getLinkType(DynamicObject dblink, String propertyName) {
        String prop = dblink.getString(propertyName);
        QFilter qFilter = new QFilter("number", "=", prop);
        // The connection type is looked up by number in isc_connection_type, and the raw code is
        // returned when no record matches.
        DynamicObject typeName = BusinessDataServiceHelper.loadSingle("isc_connection_type", "name", new QFilter[]{qFilter});
        if (typeName != null) {
            return typeName.getString("name");
        }
        return prop;
    }

    public static String getLicenseInfo(DynamicObject dblink, String propertyName) {
        String prop = dblink.getString(propertyName);
        // The stored value is compared with each LicenseType constant's string form, and the raw
        // value is returned when none matches.
        for (LicenseType licenseType : LicenseType.values()) {
            if (String.valueOf(licenseType).equals(prop)) {
                return licenseType.getDesc();
            }
        }
        return prop;
    }


    private static List<String> getSetProperties() {
        // The template's available keys are exactly the string forms of all LinkPropertyEnum
        // constants.
        List<String> properties = new ArrayList<>(LinkPropertyEnum.values().length);
        for (LinkPropertyEnum property : LinkPropertyEnum.values()) {
            properties.add(String.valueOf(property));
        }
        return properties;
    }
}
