/*
 * A Java value conversion rule for the factory test: cast appends "@" and the rule number, so "c"
 * under rule number X gives "c@X", while "none" gives null to drive the empty-result path; DB and
 * Redis caching both report off.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/** Java 值转换规则的用户实现：在参数后加上规则编码 */
public class SuffixRule extends AbstractValueConversionRule {

    public SuffixRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
        super(cfg, src, tar);
    }

    @Override
    public Object cast(String param) {
        return "none".equals(param) ? null : param + "@" + getRuleConfig().getString("number");
    }

    @Override
    public boolean useDbCache() {
        return false;
    }

    @Override
    public boolean useRedisCache() {
        return false;
    }
}
