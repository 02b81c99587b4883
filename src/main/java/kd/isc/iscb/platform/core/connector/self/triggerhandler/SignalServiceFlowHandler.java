/*
 * Signals the registration whose id arrives as the trigger id, via EventWaitingUtil.signal.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;

import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;

public class SignalServiceFlowHandler implements TriggerHandler {
    @Override
    public Object handle(long regId, List<?> values) {
        EventWaitingUtil.signal(regId, values);
        // Fixed reply, returned once signal returns normally.
        return "ok";
    }
}
