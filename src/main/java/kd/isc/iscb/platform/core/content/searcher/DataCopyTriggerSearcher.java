/*
 * Searches data copy triggers for a keyword, using only two child tables: trigger parameter values
 * and filter fixed values.
 */
package kd.isc.iscb.platform.core.content.searcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.content.ContentSearcher;
import kd.isc.iscb.platform.core.content.ResourceType;
import kd.isc.iscb.platform.core.content.SearchItem;
import kd.isc.iscb.platform.core.content.SearchUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

public class DataCopyTriggerSearcher implements ContentSearcher {

	private Map<String, String> fieldMap;
	private ResourceType resourceType;

	public DataCopyTriggerSearcher(ResourceType resourceType) {
		this.resourceType = resourceType;
		this.fieldMap = new HashMap<String, String>(2);
		this.fieldMap.put("fparams_value", ResManager.loadKDString("参数值", "DataCopyTriggerSearcher_1", "isc-iscb-platform-core"));
		this.fieldMap.put("fvalue_fixed", ResManager.loadKDString("过滤条件-固定比较值", "DataCopyTriggerSearcher_2", "isc-iscb-platform-core"));
	}

	/**
	 * The main row supplies only the id; both searched fields are loaded per resource through
	 * searchListField.
	 */
	@Override
	public SearchItem convert(DataRow dataRow, String keyword) {
		long fid = D.l(dataRow.get("fid"));
		SearchItem searchItem = new SearchItem(this.resourceType, fid, keyword);
		searchParamsValue(searchItem);
		searchFilterValueFixed(searchItem);

		return searchItem;
	}

	private static final String QUERY_FILTER_FIXED = "select fvalue_fixed from t_isc_data_copy_trigger_f where fid = ?";

	private void searchFilterValueFixed(SearchItem searchItem) {
		searchListField(QUERY_FILTER_FIXED, searchItem, "fvalue_fixed");
	}

	private void searchParamsValue(SearchItem searchItem) {
		searchListField(QUERY_PARAMS_VALUE, searchItem, "fparams_value");
	}

	private static final String QUERY_PARAMS_VALUE = "select fparams_value from t_isc_dc_trigger_params where fid = ?";

	/**
	 * Selects ids only, because every searched value lives in the child tables.
	 */
	@Override
	public String getQuerySql() {
		return "select fid from t_isc_data_copy_trigger";
	}

	@Override
	public Map<String, String> getFieldMap() {
		return Collections.unmodifiableMap(this.fieldMap);
	}

	/**
	 * Queries the child table with the resource id as the single parameter and stops at the first
	 * row where addLocation returns true.
	 */
	private void searchListField(String sql, SearchItem searchItem, String fieldNumber) {
		List<DataRow> list = SearchUtil.query(sql, Collections.singletonList(searchItem.getResourceId()), Collections.singletonList(-5));
		for (DataRow row : list) {
			if (searchItem.addLocation(row, fieldNumber)) {
				break;
			}
		}
	}
}
