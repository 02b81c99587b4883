/*
 * Turns one service-flow row into a SearchItem by looking for the keyword in two places: the
 * default values of the flow's variables, which are queried by fid from the variable table, and
 * the nodes and links of the flow's JSON definition. convert runs both checks in that order. The
 * definition is parsed only when its raw text contains the keyword. Each node or link whose string
 * form contains the keyword becomes a location map flagged with isMeta, and isNode tells nodes
 * from links. makeLocationDesc later splits those maps back into node and link groups and renders
 * them, after any plain field names, as bracketed lists separated by full-width semicolons.
 */
package kd.isc.iscb.platform.core.content.searcher;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.content.ContentSearcher;
import kd.isc.iscb.platform.core.content.ResourceType;
import kd.isc.iscb.platform.core.content.SearchItem;
import kd.isc.iscb.platform.core.content.SearchUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 服务编排搜索器
 *
 */
public class ServiceFlowSearcher implements ContentSearcher {
    /**
     * Maps the variable column searched by checkParamDefaultValue to its localized label;
     * getFieldMap hands it out read-only.
     */
    private Map<String, String> fieldMap;
    private ResourceType resourceType;

    public ServiceFlowSearcher(ResourceType resourceType){
        this.resourceType = resourceType;
        fieldMap = new HashMap<String, String>(1);
        fieldMap.put("fdefault_value",ResManager.loadKDString("流程变量-默认值", "ServiceFlowSearcher_1","isc-iscb-platform-core"));
    }

    @Override
    public SearchItem convert(DataRow dataRow, String keyword) {
         // The same fid becomes the item's id and is the key for the variable query, so both
         // checks refer to the same flow.
         long fid=D.l(dataRow.get("fid"));
        SearchItem item=new SearchItem(resourceType,fid,keyword);
        // Variable default values are checked before the diagram, so any variable location is
        // added to the item ahead of node and link locations.
        checkParamDefaultValue(item,fid);
        checkFlowDefine(item,D.s(dataRow.get("fdefine_json_tag")));
        return item;
    }

    /**
     * Reads every variable row of this flow and stops at the first row for which addLocation
     * returns true, so later variables are not examined once that happens.
     */
    private void checkParamDefaultValue(SearchItem item,long fid) {
        // FDEFAULT_VALUE
        String sql = "select fdefault_value from t_isc_service_flow_var where fid = ?";
        List<DataRow> values = SearchUtil.query(sql, Collections.singletonList(fid), Collections.singletonList(Types.BIGINT));
        for (DataRow row : values) {
            if (item.addLocation(row, "fdefault_value")) {
                break;
            }
        }
    }

    /**
     * A plain substring test on the raw JSON text acts as a pre-check. A null tag, or text that
     * lacks the keyword, skips JSON parsing entirely.
     */
    private void checkFlowDefine(SearchItem item,String fdefineJsonTag) {
        // FDEFINE_JSON_TAG
        if (fdefineJsonTag != null && fdefineJsonTag.contains(item.getKeyword())) {
            searchServiceFlowDiagram(item,fdefineJsonTag);
        }
    }

    /**
     * Example: one non-meta location with fieldName X, nodes A and B, and link L from A to B
     * render as X, a line break, the node label with 【A；B】, a line break, and the transfer label
     * with 【L（A->B）】.
     */
    @Override
    public String makeLocationDesc(List<Map<String, Object>> locations) {
        List<Map<String,Object>> nodeLocations = new ArrayList<Map<String,Object>>();
        List<Map<String,Object>> linkLocations = new ArrayList<Map<String,Object>>();
        StringBuilder desc = initDesc(locations,nodeLocations,linkLocations);

        appendNodesDesc(nodeLocations,desc);

        appendLinksDesc(linkLocations,desc);

        return desc.toString();
    }

    /**
     * Adds the link section only when at least one link location exists, using the same layout as
     * the node section.
     */
    private void appendLinksDesc(List<Map<String, Object>> linkLocations, StringBuilder desc) {
        if(!CollectionUtils.isEmpty(linkLocations)){
            // A line break goes in only when text is already present, so the description never
            // starts with a blank line.
            if(desc.length() > 0)desc.append("\r\n");
            desc.append(getLinkTag());
            appendLinkDesc(linkLocations,desc);
            desc.append('】');
        }
    }

    /**
     * Returns the localized label followed by the opening bracket 【; the caller appends the
     * closing 】 after the entries.
     */
    private String getLinkTag() {
        String tag = ResManager.loadKDString("转移", "ServiceFlowSearcher_2", "isc-iscb-platform-core");
        return String.format("%1$s【", tag);
    }

    private void appendNodesDesc(List<Map<String, Object>> nodeLocations, StringBuilder desc) {
        if(!CollectionUtils.isEmpty(nodeLocations)){
            if(desc.length() > 0)desc.append("\r\n");
            desc.append(getNodeTag());
            appendNodeDesc(nodeLocations,desc);
            desc.append('】');
        }
    }

    private String getNodeTag() {
        String tag = ResManager.loadKDString("节点", "ServiceFlowSearcher_3", "isc-iscb-platform-core");
        return String.format("%1$s【", tag);
    }

    /**
     * Locations carrying the isMeta flag are sorted into the node or link list by isNode. Every
     * other location appends its fieldName straight onto the builder, with no separator between
     * several such names.
     */
    private StringBuilder initDesc(List<Map<String, Object>> locations, List<Map<String, Object>> nodeLocations, List<Map<String, Object>> linkLocations) {
        StringBuilder desc = new StringBuilder();
        for(Map<String,Object> location : locations){
            if(D.x(location.get("isMeta"))){
                if(D.x(location.get("isNode"))){
                    nodeLocations.add(location);
                }else{
                    linkLocations.add(location);
                }
            }else{
                desc.append(location.get("fieldName"));
            }
        }
        return desc;
    }

    @Override
    public String getQuerySql() {
        // There is no where clause, so every flow row is read. Its fdefine_json_tag column feeds
        // checkFlowDefine.
        return  "select fid, fnumber, fdefine_json_tag from t_isc_service_flow " ;
    }

    @Override
    public Map<String, String> getFieldMap() {
        // Callers get an unmodifiable view and cannot change the label map.
        return Collections.unmodifiableMap(fieldMap);

    }

    /**
     * Only titles are written for nodes, joined by full-width semicolons, for example A；B.
     */
    private void appendNodeDesc(List<Map<String, Object>> nodeLocations, StringBuilder desc) {
        for(int i = 0 ; i < nodeLocations.size() ; i++){
            if(i > 0)desc.append('；');
            Map<String,Object> nodeLocation = nodeLocations.get(i);
            desc.append(nodeLocation.get("title"));
        }
    }

    /**
     * Each link is written as title（source->target）. Endpoint titles come from addLinkLocation and
     * can be null when a node id was not found; StringBuilder then writes the text null.
     */
    private void appendLinkDesc(List<Map<String, Object>> linkLocations, StringBuilder desc) {
        for(int i = 0 ; i < linkLocations.size() ; i++){
            if(i > 0)desc.append('；');
            Map<String,Object> linkLocation = linkLocations.get(i);
            desc.append(linkLocation.get("title")).append('（').append(linkLocation.get("source_title")).append("->").append(linkLocation.get("target_title")).append('）');
        }
    }

    /**
     * The definition is expected to hold top-level nodes and links maps keyed by id. Nodes are
     * added before links, and the same nodes map is handed on so link endpoints can be named.
     */
    private void searchServiceFlowDiagram(SearchItem item,String defineStr) {
        Map<String, Object> define = (Map<String, Object>) Json.toObject(defineStr);
        Map<String,Map<String,Object>> nodes = (Map<String, Map<String, Object>>) define.get("nodes");
        if(!CollectionUtils.isEmpty(nodes)) {
            addNodeLocations(item, nodes);
        }

        Map<String , Map<String, Object>> links = (Map<String, Map<String, Object>>) define.get("links");
        if(!CollectionUtils.isEmpty(links)) {
            addLinkLocations(item, nodes, links);
        }
    }

    /**
     * Each link's whole definition is turned into a string before the keyword test, so a match in
     * any attribute, not only the title, adds the link.
     */
    private void addLinkLocations(SearchItem item, Map<String, Map<String, Object>> nodes, Map<String, Map<String, Object>> links) {
        for(Map.Entry<String,Map<String,Object>> link : links.entrySet()){
            Map<String,Object> linkDefine = link.getValue();

            String LinkDefineStr = D.s(linkDefine);
            if(LinkDefineStr != null && LinkDefineStr.contains(item.getKeyword())){
                addLinkLocation(item,nodes,linkDefine);
            }
        }
    }

    /**
     * Besides the link's own id, title and type, the location stores both endpoint ids and their
     * titles, which appendLinkDesc needs to print source->target.
     */
    private void addLinkLocation(SearchItem item, Map<String, Map<String, Object>> nodes, Map<String, Object> linkDefine) {
        Map<String,Object> location = new HashMap<String, Object>();
        location.put("id",linkDefine.get("id"));
        location.put("title",linkDefine.get("title"));
        location.put("type",linkDefine.get("type"));
        location.put("isNode",Boolean.FALSE);
        location.put("isMeta",Boolean.TRUE);
        String sourceId = D.s(linkDefine.get("source"));
        location.put("source_id",sourceId);
        location.put("source_title",getTitle(nodes,sourceId));

        String targetId = D.s(linkDefine.get("target"));
        location.put("target_id",targetId);
        location.put("target_title",getTitle(nodes,targetId));
        item.addLocation(location);
    }

    /**
     * Like links, every attribute of a node counts, because the keyword is tested against the node
     * definition's string form.
     */
    private void addNodeLocations(SearchItem item, Map<String, Map<String, Object>> nodes) {
        for(Map.Entry<String,Map<String,Object>> node : nodes.entrySet()){
            Map<String,Object> nodeDefine = node.getValue();
            String nodeDefineStr = D.s(nodeDefine);
            if(nodeDefineStr != null && nodeDefineStr.contains(item.getKeyword())){
                addNodeLocation(item,nodeDefine);
            }
        }
    }

    private void addNodeLocation(SearchItem item, Map<String, Object> nodeDefine) {
        Map<String,Object> location = new HashMap<String, Object>();
        location.put("id",nodeDefine.get("id"));
        location.put("title",nodeDefine.get("title"));
        location.put("type",nodeDefine.get("type"));
        location.put("isNode",Boolean.TRUE);
        location.put("isMeta",Boolean.TRUE);
        item.addLocation(location);
    }

    /**
     * An id with no entry in nodes yields a null title, not an exception.
     */
    private String getTitle(Map<String, Map<String, Object>> nodes, String nodeId) {
        Map<String,Object> item = nodes.get(nodeId);
        return getTitleByNodeDefine(item);
    }

    private String getTitleByNodeDefine(Map<String, Object> nodeDefine) {
        if(nodeDefine != null){
            return D.s(nodeDefine.get("title"));
        }
        return null;
    }
}
