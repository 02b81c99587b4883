package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的调度任务基类 kd.bos.schedule.executor.AbstractTask。
 * 调度器（LocalScheduleManager）建好实例后调用 execute(上下文, 参数)；任务经 feedback* 回报进度和数据，
 * 经 isStop() 得知用户要求终止，stop() 抛异常中止本次运行。
 */
public abstract class AbstractTask {

    static final String STOPPED = "bos.schedule.taskStopped";

    TaskInfo taskInfo;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public String getTaskId() {
        return taskInfo == null ? null : taskInfo.getId();
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        if (taskInfo == null) {
            return;
        }
        taskInfo.setProgress(progress);
        taskInfo.setStatusDesc(desc);
        if (customData != null) {
            taskInfo.setData(JSON.toJSONString(customData));
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        if (taskInfo != null) {
            taskInfo.setData(customData == null ? null : JSON.toJSONString(customData));
        }
    }

    public boolean isStop() {
        return taskInfo != null && taskInfo.isStopRequested();
    }

    public void stop() {
        throw new KDException(new ErrorCode(STOPPED, "任务已被终止：%s"), getTaskId());
    }
}
