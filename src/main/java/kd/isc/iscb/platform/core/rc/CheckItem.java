/*
 * Detection item holding an ordered list of risk items. check sends each risk item to the handler
 * registered for its number and concatenates their results in list order.
 */
package kd.isc.iscb.platform.core.rc;

import java.util.ArrayList;
import java.util.List;

/**
 * 检测项（配置于 /iscb/checkitems.json），包含若干风险项
 */
public class CheckItem {
    private String number;
    private String desc;
    private GroupEnum groupName;
    private EntityEnum entityName;
    /**
     * Starts empty, so check on a fresh item returns an empty list.
     */
    private List<RiskItem> riskItemList = new ArrayList<RiskItem>();

    /**
     * 逐个风险项执行检测，汇总命中的资源
     */
    public List<CheckResult> check() {
        List<CheckResult> results = new ArrayList<CheckResult>();
        for (RiskItem riskItem : riskItemList) {
            // The handler is chosen by the risk item's number, not the check item's.
            RiskHandler handler = RiskHandlers.getHandler(riskItem.getNumber());
            List<CheckResult> list = handler.check(riskItem);
            // A null result from a handler adds nothing.
            if (list != null) {
                results.addAll(list);
            }
        }
        return results;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public GroupEnum getGroupName() {
        return groupName;
    }

    public void setGroupName(GroupEnum groupName) {
        this.groupName = groupName;
    }

    public EntityEnum getEntityName() {
        return entityName;
    }

    public void setEntityName(EntityEnum entityName) {
        this.entityName = entityName;
    }

    public List<RiskItem> getRiskItemList() {
        return riskItemList;
    }

    public void setRiskItemList(List<RiskItem> riskItemList) {
        // Stores the given list itself, so later changes made by the caller are seen by check.
        this.riskItemList = riskItemList;
    }
}
