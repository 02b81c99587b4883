/*
 * Plain holder for the conclusion on one risk item: its rank, a handling suggestion and a result
 * description. Every field starts null and is filled through its setter.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 风险项的检测结论：风险等级、处理建议和结果描述
 */
public class RiskInfo {
    private RiskRank riskRank;
    private String suggestion;
    private String resultDesc;

    public RiskRank getRiskRank() {
        return riskRank;
    }

    public void setRiskRank(RiskRank riskRank) {
        this.riskRank = riskRank;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }
}
