/*
 * Searches data schemas for a keyword, choosing which stored text fields to check from each
 * schema's ftype.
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

public class MetaSchemaSearcher implements ContentSearcher {
	private ResourceType resourceType;
	private Map<String, String> fieldMap;

	public MetaSchemaSearcher(ResourceType resourceType) {
		this.resourceType = resourceType;
		this.fieldMap = new HashMap<String, String>(8);
		fieldMap.put("fview_sql_tag", ResManager.loadKDString("视图SQL", "MetaSchemaSearcher_1", "isc-iscb-platform-core"));
		fieldMap.put("fparam_jst_tag", ResManager.loadKDString("参数转换脚本", "MetaSchemaSearcher_2", "isc-iscb-platform-core"));
		fieldMap.put("fresult_jst_tag", ResManager.loadKDString("结果转换脚本", "MetaSchemaSearcher_3", "isc-iscb-platform-core"));
	}

	/**
	 * VIEW schemas check only the view SQL. SERVICE and QUERY schemas check both the parameter and
	 * result scripts. Any other ftype returns an item with no fields checked.
	 */
	@Override
	public SearchItem convert(DataRow dataRow, String keyword) {
		long fid = D.l(dataRow.get("fid"));
		SearchItem searchItem = new SearchItem(this.resourceType, fid, keyword);
		String ftype = D.s(dataRow.get("ftype"));
		if ("VIEW".equals(ftype)) {
			searchItem.addLocation(dataRow, "fview_sql_tag");
		} else if ("SERVICE".equals(ftype)) {
			searchItem.addLocation(dataRow, "fparam_jst_tag");
			searchItem.addLocation(dataRow, "fresult_jst_tag");
		} else if ("QUERY".equals(ftype)) {
			/*
			 * 参数转换脚本，结果转换脚本
			 */
			searchItem.addLocation(dataRow, "fparam_jst_tag");
			searchItem.addLocation(dataRow, "fresult_jst_tag");
		}
		return searchItem;
	}

	/**
	 * The where clause limits rows to the three ftype values that convert handles.
	 */
	@Override
	public String getQuerySql() {
		return "select fid, fnumber, ftype, fview_sql_tag, fparam_jst_tag, fresult_jst_tag from t_isc_dataschema where ftype in ('VIEW', 'SERVICE','QUERY');";
	}

	@Override
	public Map<String, String> getFieldMap() {
		return Collections.unmodifiableMap(this.fieldMap);
	}

}
