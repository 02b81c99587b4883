package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的作业描述 kd.bos.schedule.api.JobInfo：哪个应用、哪个任务类、带什么参数。 */
public class JobInfo {

    private String id;
    private String name;
    private String appId;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<String, Object>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
