/*
 * Carries the lineage of a hub event log entry: the source data type and id, the entry's own id,
 * the ids of its root and preceding event, and a remaining hop count (ttl). It can be built in
 * three ways: fresh for a new chain, from explicit values that are checked against an exhausted
 * ttl, or from a map. toMap writes the same six keys that the map constructor reads.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class EventLogExtendInfo {
    /**
     * Hop budget given to a new chain. The error in the six-argument constructor also quotes it as
     * the maximum chain length.
     */
    private static final int DEFAULT_TTL = 16; 

    private String srcDataType;
    private long srcDataId;
    /**
     * 前序事件id
     */
    private long priorId;
    private long rootId;
    private long myId;
    private int ttl;

    /**
     * Starts a new chain: the prior, root and own ids are all 0, and ttl gets the full default of
     * 16.
     */
    public EventLogExtendInfo(String srcDataType, long srcDataId) {
        this.srcDataType = srcDataType;
        this.srcDataId = srcDataId;
        this.priorId = 0;
        this.rootId = 0;
        this.myId = 0;
        this.ttl = DEFAULT_TTL;
    }

    public EventLogExtendInfo(String dataType, long dataId, long id, long rootId, long priorId, int ttl) {
        // A ttl of zero or below means the chain has used up its hops, which the message treats as
        // a likely cycle. The message reports DEFAULT_TTL, not the value passed in.
        if (ttl <= 0) {
            throw new IscBizException(String.format(ResManager.loadKDString(
                "请检查Hub事件链是否存在环，已超出最大允许事件调用链长度:%s", "EventLogExtendInfo_1",
                "isc-iscb-platform-core", new Object[] {}), DEFAULT_TTL));
        }
        this.srcDataType = dataType;
        this.srcDataId = dataId;
        this.myId = id;
        this.rootId = rootId;
        this.priorId = priorId;
        this.ttl = ttl;
    }

    /**
     * Unlike the six-argument constructor, this one does not check ttl, so whatever the map holds
     * under ttl is accepted as converted by D.i.
     */
    public EventLogExtendInfo(Map<String, Object> map) {
        this.srcDataType = D.s(map.get("src_data_type"));
        this.srcDataId = D.l(map.get("src_data_id"));
        this.priorId = D.l(map.get("prior_id"));
        this.rootId = D.l(map.get("root_id"));
        this.myId = D.l(map.get("id"));
        this.ttl = D.i(map.get("ttl"));
    }

    public Map<String, Object> toMap() {
        // The map keeps insertion order, so the keys come out in the order written here.
        Map<String, Object> map = new LinkedHashMap<String, Object>(8);
        map.put("src_data_type", srcDataType);
        map.put("src_data_id", srcDataId);
        map.put("prior_id", priorId);
        map.put("root_id", rootId);
        map.put("id", myId);
        map.put("ttl", ttl);
        return map;
    }

    public String getSrcDataType() {
        return srcDataType;
    }

    public long getSrcDataId() {
        return srcDataId;
    }

    public long getPriorId() {
        return priorId;
    }

    public long getRootId() {
        return rootId;
    }

    public int getTtl() {
        return ttl;
    }

    public long getMyId() {
        return myId;
    }

}
