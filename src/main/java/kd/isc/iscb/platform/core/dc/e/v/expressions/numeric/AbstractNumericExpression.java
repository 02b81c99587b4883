/*
 * Evaluates a two-argument numeric expression of the form name(field, number) against one data
 * row. It takes the text between the first '(' and the first ')', splits it on commas, reads the
 * first part as a key into the data map and parses the second as a BigDecimal. The subclass's
 * handleCalc then combines the two values.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions.numeric;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.dt.D;

/**
 *
 * AbstractNumericExpression 数值运算抽象类
 *
 */

public abstract class AbstractNumericExpression implements Expression {

    @Override
    public Object eval(String expr, DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler) {
        // Only the first '(' and the first ')' are used, so for "add(amount, 10)" subStr becomes
        // "amount, 10".
        int start = expr.indexOf('(');
        int end = expr.indexOf(')');
        String subStr = expr.substring(start + 1, end);

        // Only the whole substring is trimmed, so spaces next to a comma stay on the parts:
        // "amount, 10" gives "amount" and " 10". The number is trimmed again below, but the field
        // name is used as it is.
        String[] patterns = subStr.trim().split(",");

        if (patterns.length != 2) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("表达式“%s”不符合要求。", "AbstractNumericExpression_2", "isc-iscb-platform-core", new Object[0]), expr));
        }

        String field = patterns[0];
        Object rawValue = data.get(field);
        // An absent or null field returns null without calling handleCalc.
        if (rawValue == null) {
            return null;
        }
        // If either the field value or the reference text is not numeric, the BigDecimal
        // constructor throws NumberFormatException.
        BigDecimal value = new BigDecimal(D.s(rawValue));
        BigDecimal refVal = new BigDecimal(patterns[1].trim());

        return handleCalc(value, refVal);
    }

    /**
     * handle calculate expression
     *
     * @param value  value
     * @param refVal refVal
     */
    protected abstract Object handleCalc(BigDecimal value, BigDecimal refVal);

}
