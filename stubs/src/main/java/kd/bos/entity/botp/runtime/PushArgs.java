package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.botp.runtime.PushArgs，单据下推的参数：源单、目标单、所选源单行、转换规则等。 */
public class PushArgs {

    private String sourceEntityNumber;
    private String targetEntityNumber;
    private List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>();
    private boolean hasRight;
    private String appId;
    private long defOrgId;
    private String ruleId;
    private boolean buildConvReport;

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDefOrgId(long defOrgId) {
        this.defOrgId = defOrgId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setBuildConvReport(boolean buildConvReport) {
        this.buildConvReport = buildConvReport;
    }
}
