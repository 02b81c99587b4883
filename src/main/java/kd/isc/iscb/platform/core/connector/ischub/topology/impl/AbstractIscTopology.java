/*
 * Base for topology views of one resource, identified by id, which list its upstream and
 * downstream nodes as strings.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.List;

/**
 * 资源在集成拓扑图中的上下游：节点以“资源类型,ID,启用状态”表示
 */
public abstract class AbstractIscTopology {

    protected final long id;

    protected AbstractIscTopology(long id) {
        this.id = id;
    }

    /** 上游节点 */
    public abstract List<String> getUpStreamList();

    /** 下游节点 */
    public abstract List<String> getDownStreamList();
}
