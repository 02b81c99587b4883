package kd.bos.rpa.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）RPA 应用的任务服务 RpaTaskService：
 * 在指定机器人上按流程编码、版本和参数启动任务（分配任务ID、写一行日志），答复任务及其状态。
 */
public class RpaTaskService {

    private static final Log log = LogFactory.getLog(RpaTaskService.class);

    public Map<String, Object> startTask(String number, String version, String robotId, Map<String, Object> params) {
        Map<String, Object> task = new LinkedHashMap<String, Object>();
        task.put("taskId", String.valueOf(IDService.get().genLongId()));
        task.put("number", number);
        task.put("version", version);
        task.put("robotId", robotId);
        task.put("params", params);
        task.put("state", "RUNNING");
        log.info("RPA 任务已启动：" + task);
        return task;
    }
}
