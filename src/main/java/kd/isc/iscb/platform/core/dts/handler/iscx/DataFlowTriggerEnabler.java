/*
 * Turns on the trigger with the given id.
 */
package kd.isc.iscb.platform.core.dts.handler.iscx;

public interface DataFlowTriggerEnabler {

    //启用触发器
    void enable(long triggerId);
}
