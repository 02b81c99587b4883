package kd.isc.iscb.platform.core.connector.ischub.eventlog.builder;

import java.util.List;
import java.util.Map;

/**
 * Hub事件日志的构建：组装事件数据，为每个订阅方案保存一条事件日志并提交执行
 */
public interface EventLogBuilder {

    /** 事件数据（事件源元数据中定义的属性） */
    Map<String, Object> constructRequestData();

    /** @return 事件日志ID */
    List<Long> saveLog();
}
