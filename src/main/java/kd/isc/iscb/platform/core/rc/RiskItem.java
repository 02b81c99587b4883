/*
 * Bean for one configured risk item: its number, the entity its flagged resources belong to, the
 * RiskHandler class name that RiskHandlers instantiates, and the owning check item.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 风险项（配置于 /iscb/checkitems.json），由 handler 指定的 RiskHandler 实现检测
 */
public class RiskItem {
    /**
     * Public, unlike the other fields, so it can be read or set directly as well as through the
     * accessors.
     */
    public String number;
    private String entity;
    private String handler;
    private CheckItem checkItem;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * @return 风险资源所属的实体
     */
    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    /**
     * @return RiskHandler 实现类的全名
     */
    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public CheckItem getCheckItem() {
        return checkItem;
    }

    public void setCheckItem(CheckItem checkItem) {
        this.checkItem = checkItem;
    }
}
