/*
 * Searches data flow resources for a keyword in their details and extension fields. Both come from
 * the main row, so no further queries are needed.
 */
package kd.isc.iscb.platform.core.content.searcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.content.ContentSearcher;
import kd.isc.iscb.platform.core.content.ResourceType;
import kd.isc.iscb.platform.core.content.SearchItem;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

public class DataFlowResourceSearcher implements ContentSearcher {
	private ResourceType resourceType;
	private Map<String, String> fieldMap;

	public DataFlowResourceSearcher(ResourceType resourceType) {
		this.resourceType = resourceType;
		this.fieldMap = new HashMap<String, String>(2);
		this.fieldMap.put("fdetails_tag", ResManager.loadKDString("配置详情", "DataFlowResourceSearcher_1", "isc-iscb-platform-core"));
		this.fieldMap.put("fextensions_tag", ResManager.loadKDString("扩展配置", "DataFlowResourceSearcher_2", "isc-iscb-platform-core"));
	}

	/**
	 * Both fields are checked on every row, whatever its type.
	 */
	@Override
	public SearchItem convert(DataRow dataRow, String keyword) {
		long fid = D.l(dataRow.get("fid"));
		SearchItem searchItem = new SearchItem(this.resourceType, fid, keyword);
		searchItem.addLocation(dataRow, "fdetails_tag");
		searchItem.addLocation(dataRow, "fextensions_tag");
		return searchItem;
	}

	@Override
	public String getQuerySql() {
		return "select fid, fdetails_tag, fextensions_tag,ftype from t_iscx_res_main ";
	}

	@Override
	public Map<String, String> getFieldMap() {
		return Collections.unmodifiableMap(this.fieldMap);
	}

}
