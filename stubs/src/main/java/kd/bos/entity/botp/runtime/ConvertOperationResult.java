package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.botp.runtime.ConvertOperationResult，下推（并保存）的结果：各源单报告及生成的目标单 id。 */
public class ConvertOperationResult {

    private final List<SourceBillReport> billReports = new ArrayList<SourceBillReport>();
    private final Set<Object> targetBillIds = new LinkedHashSet<Object>();
    private String message;

    public boolean isSuccess() {
        for (SourceBillReport r : billReports) {
            if (!r.isSuccess()) {
                return false;
            }
        }
        return message == null;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
