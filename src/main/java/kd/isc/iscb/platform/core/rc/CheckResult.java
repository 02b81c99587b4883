/*
 * Mutable holder for one resource that a health check flagged. It carries the resource's id,
 * entity, number and name, plus the risk item that matched. It has only getters and setters, so
 * fields keep Java defaults (id 0, references null) until they are set.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 健康度检测结果：命中某个风险项的一条资源
 */
public class CheckResult {
    private long resourceId;
    private String entityName;
    private String resourceNumber;
    private String resourceName;
    /**
     * The matched risk item, which also carries the entity and the handler class name behind this
     * result.
     */
    private RiskItem riskItem;

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getResourceNumber() {
        return resourceNumber;
    }

    public void setResourceNumber(String resourceNumber) {
        this.resourceNumber = resourceNumber;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public RiskItem getRiskItem() {
        return riskItem;
    }

    public void setRiskItem(RiskItem riskItem) {
        this.riskItem = riskItem;
    }
}
