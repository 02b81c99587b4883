/*
 * Lists the kinds of trigger and gives each one a factory for a finder scoped to one database
 * link. InitData.Bindings walks values() for every link, so a new constant is scanned
 * automatically.
 */
package kd.isc.iscb.platform.core.dc.s;

public enum TriggerType {
    DataCopyTrigger() {
        @Override
        public TriggerFinder getTriggerFinder(long dbLinkId) {
            return new DataCopyTriggerFinder(dbLinkId);
        }
    },
    //实体事件触发器
    EntityEventTrigger() {
        @Override
        public TriggerFinder getTriggerFinder(long dbLinkId) {
            return new EntityEventTriggerFinder(dbLinkId);
        }
    },
    //服务流程事件触发器
    ServiceFlowTrigger() {
        @Override
        public TriggerFinder getTriggerFinder(long dbLinkId) {
            return new ServiceFlowTriggerFinder(dbLinkId);
        }
    },
    APITrigger() {
        @Override
        public TriggerFinder getTriggerFinder(long dbLinkId) {
            return new APITriggerFinder(dbLinkId);
        }
    },
    DataFlowTrigger() {
        @Override
        public TriggerFinder getTriggerFinder(long dbLinkId) {
            return new DataFlowTriggerFinder(dbLinkId);
        }
    };
    /**
     * Each call builds a new finder for the given link id.
     */
    public abstract TriggerFinder getTriggerFinder(long dbLinkId);
}
