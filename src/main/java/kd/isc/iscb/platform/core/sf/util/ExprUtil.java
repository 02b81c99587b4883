/*
 * Turns flow assignment values and expression text into run-time values. eval builds an ExprGetter
 * from expression text while a flow is being built. evalAssignValue later resolves such a getter
 * against a running execution.
 */
package kd.isc.iscb.platform.core.sf.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowBuilder;

public class ExprUtil {

    public static Object evalAssignValue(Execution e, Object value) {
        // Getters are evaluated against the execution and setters are refused; any other value
        // counts as a literal and is returned as given.
        if (value instanceof ExprGetter) return ((ExprGetter) value).get(e);
        if (value instanceof ExprSetter) throw new UnsupportedOperationException(ResManager.loadKDString("不支持ExprSetter!", "ExprUtil_0", "isc-iscb-platform-core", new Object[0]));
        return value;
    }


    public static ExprGetter eval(String expr, FlowBuilder builder, DynamicObject dcSchemaOrTrigger) {
        if (expr == null) return null;
        // Text wrapped as "#{...}" or "<%...%>" gets a getter backed by a data copy parameter
        // built from the given schema or trigger object. All other text is parsed by the service
        // flow parser with the builder, and null text yields null.
        if ((expr.startsWith("#{") && expr.endsWith("}")) || (expr.startsWith("<%") && expr.endsWith("%>"))) {
            DataCopyParam param = new DataCopyParam(dcSchemaOrTrigger);
            return new ExprGetter(expr, param);
        } else {
            return ServiceFlowParser.parseExprGetter(builder, expr);
        }
    }
}
