/*
 * Describes the system a data file comes from and checks a file's tag against it. The data-source
 * constructor follows the source's database link to collect the type number, address, port and
 * data center, looks up the display name for that type number, and stamps the current time and
 * user. The no-argument constructor leaves every field to the setters. getTagMap emits these
 * values under the keys that JsonFileReader requires and suit reads back, so those key names must
 * stay aligned.
 */
package kd.isc.iscb.platform.core.dc.f.tag;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.dc.f.err.DataFileJobFailException;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class FileTag {
    /**
     * Per-instance formatter used only by getTagMap; its pattern gives second precision.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Groups of connection type numbers that suit treats as compatible; the static block fills one
     * group of two numbers.
     */
    private static List<Set<String>> SIMILAR_SYSTEM = new ArrayList<>();
    static{
        //对标系统
        Set<String> set = new HashSet<>();
        set.add("self");
        set.add("ierp");
        SIMILAR_SYSTEM.add(set);
    }
    /*
     * 系统标识：connection_type
     * 系统名称：sys_name
     * ip：ip
     * port：数据库端口
     * */
    private String connection_type;
    private String ip;
    private String port;
    private String data_center;
    private String sys_name;
    private Date export_time;
    private String user;

    public FileTag(Object dataSourceId){
        //连接类型
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source", "id,dblink");//dblink_id
        DynamicObject link = null;
        // Any failure here, including a null data source record whose get then throws, is rethrown
        // as IscBizException with a localized message about the link configuration.
        try {
            link = BusinessDataServiceHelper.loadSingle(dataSource.get("dblink_id"), "isc_database_link");
        } catch (Exception e){
            throw new IscBizException(ResManager.loadKDString("获取系统连接信息失败，请检查导入对象中数据源的连接配置是否存在。","FileTag_0","isc-iscb-platform-core",new Object[0]),e);
        }

        this.connection_type = link.getString("database_type");
        this.ip = link.getString("server_ip");
        this.port = link.getString("server_port");
        this.data_center = link.getString("data_center");
        //系统名称

        DynamicObject conType = BusinessDataServiceHelper.loadSingle("isc_connection_type", "id,name", QFilterUtil.builder()
                .put("number", "=", connection_type).build());

        // If no connection type has that number, sys_name stays null and shows as null in
        // getTagMap and in suit's messages.
        if(conType != null){
            this.sys_name = conType.getString("name");
        }
        this.export_time = new Date();
        this.user = RequestContext.get().getUserName();
    }

    public FileTag(){ }


    public boolean suit(String s) {
        // Parses the tag line as JSON and casts the result to a string map without checking its
        // values.
        return suit((Map<String, String>) Json.toObject(s));
    }

    public boolean suit(Map<String, String> map) {
        try {
            // A null map, or a tag whose connection_type was never set, skips both checks and
            // falls through to the mismatch error.
            if(map != null && connection_type != null){
                if (connection_type.equals(map.get("connection_type_number"))) {
                    return true;
                }
                //相似系统（业务一致）
                String number = map.get("connection_type_number");
                // For example, a target number and a file number that differ but both sit in the
                // one static group pass. If either is outside the group, the loop ends without a
                // match.
                for (Set<String> sysSet : SIMILAR_SYSTEM) {
                    if (sysSet.contains(this.connection_type) && sysSet.contains(number)) {
                        return true;
                    }
                }
            }
            //标识不存在或者不适用于当前系统的 不适配
            StringBuilder mes = new StringBuilder();
            if(map != null){
                mes.append(String.format(ResManager.loadKDString("系统类型不匹配，文件系统类型为：%1$s(%2$s)，目标系统类型为：%3$s(%4$s)；","FileTag_2","isc-iscb-platform-core",new Object[0]),map.get("system_name"),map.get("connection_type_number"),sys_name,connection_type));
            } else{
                mes.append(ResManager.loadKDString("未找到文件中的系统标识，目标系统类型为：","FileTag_5","isc-iscb-platform-core",new Object[0])).append(sys_name)
                        .append('(').append(connection_type).append(")；");
            }
            throw new DataFileJobFailException(mes.toString());
        } catch (Exception e) {
            if (e instanceof DataFileJobFailException){
                DataFileError.X dfe = DataFileError.DATA_FILE_TAG_NOT_SUIT;
                throw dfe.wrap(e);
            }
            String errMes = String.format(ResManager.loadKDString("未找到系统标识，当前标识位置内容为：%1$s；目标系统类型为：%2$s","FileTag_13","isc-iscb-platform-core",new Object[0])
                    , Json.toString(map),this.sys_name);
            Exception err = new IscBizException(errMes);
            DataFileError.X dfe = DataFileError.DATA_FILE_TAG_NOT_SUIT;
            throw dfe.wrap(err);
        }
    }

    /**
     * A LinkedHashMap keeps the keys in this insertion order. export_time must be set first, since
     * formatting a null Date throws.
     */
    public Map<String, String> getTagMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("connection_type_number", connection_type);
        map.put("system_name", sys_name);
        map.put("server_ip", ip);
        map.put("server_port", port);
        map.put("data_center", data_center);
        map.put("export_time", dateFormat.format(export_time));
        map.put("user", user);
        return map;
    }

    public String getConnection_type() {
        return connection_type;
    }

    public void setConnection_type(String connection_type) {
        this.connection_type = connection_type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getData_center() {
        return data_center;
    }

    public void setData_center(String data_center) {
        this.data_center = data_center;
    }

    public String getSys_name() {
        return sys_name;
    }

    public void setSys_name(String sys_name) {
        this.sys_name = sys_name;
    }

    public Date getExport_time() {
        return export_time;
    }

    public void setExport_time(Date export_time) {
        this.export_time = export_time;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
