/*
 * Classifies how a record's timestamp compares with the data-copy timestamp log and decides
 * whether to write that log. The constants for a missing or changed timestamp save a new entry
 * through DataCopyTsLog.saveTsLog, while the two unchanged cases leave the log alone. Each
 * constant carries a localized reason, read through getReason.
 */
package kd.isc.iscb.platform.core.constant;

import java.util.Map;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.DataCopyTsLog;

/**
 * 时间戳状态
 * */
public enum TimestampStatus {

    NOT_FOUND(new MultiLangEnumBridge("时间戳日志不存在","TimestampStatus_0","isc-iscb-platform-core")) {
        @Override
        public void saveLog(DataCopyParam param, Map<String, Object> src) {
            DataCopyTsLog.saveTsLog(param, src);
        }
    }, 
    CHANGED(new MultiLangEnumBridge("时间戳发生了改变","TimestampStatus_1","isc-iscb-platform-core")) {
        @Override
        public void saveLog(DataCopyParam param, Map<String, Object> src) {
            DataCopyTsLog.saveTsLog(param, src);
        }
    }, 
    EVER_HANDLED(new MultiLangEnumBridge("时间戳未变且是当前任务同步的","TimestampStatus_2","isc-iscb-platform-core")) {
        // Unchanged and already synced by the current task, so there is nothing new to record and
        // saving is skipped.
        @Override
        public void saveLog(DataCopyParam param, Map<String, Object> src) {
        }
    }, 
    NOT_CHANGED(new MultiLangEnumBridge("时间戳未变且不是当前任务同步的","TimestampStatus_3","isc-iscb-platform-core")) {
        @Override
        public void saveLog(DataCopyParam param, Map<String, Object> src) {
        }
    }
    
    ;
    
    private final MultiLangEnumBridge reason;
    
    private TimestampStatus(MultiLangEnumBridge reason) {
        this.reason = reason;
    }
    
    /**
     * Loads the localized text on each call.
     */
    public String getReason() {
        return reason.loadKDString();
    }
    
    public abstract void saveLog(DataCopyParam param, Map<String, Object> src);
    
}
