/*
 * Searches data copy resources for a keyword. The main row supplies the script and hierarchy
 * fields, and two child tables supply fixed values.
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

public class DataCopySearcher implements ContentSearcher {
	private static final String QUERY_MAPPING_FIX_VALUE = "select ffixed_value from t_iscb_data_copy_mapping where fid = ?";
	private static final String QUERY_FILTER_FIX_VALUE = "select fvalue_fixed from t_iscb_data_copy_filters where fid = ?";
	/**
	 * Maps each searched column to the label shown for a match; the three hierarchy columns share
	 * the same label.
	 */
	private Map<String, String> fieldMap;
	private ResourceType resourceType;

	public DataCopySearcher(ResourceType resourceType) {
		this.resourceType = resourceType;
		this.fieldMap = new HashMap<String, String>(16);
		fieldMap.put("fsrc_retrieve_script_tag", ResManager.loadKDString("来源数据查询脚本", "DataCopySearcher_1", "isc-iscb-platform-core"));
		fieldMap.put("freader_script_tag", ResManager.loadKDString("来源数据处理脚本", "DataCopySearcher_2", "isc-iscb-platform-core"));
		fieldMap.put("fmapping_script_tag", ResManager.loadKDString("转换脚本", "DataCopySearcher_3", "isc-iscb-platform-core"));
		fieldMap.put("ftarget_script_tag", ResManager.loadKDString("目标数据处理脚本", "DataCopySearcher_4", "isc-iscb-platform-core"));
		fieldMap.put("fparent_field", ResManager.loadKDString("层次结构", "DataCopySearcher_5", "isc-iscb-platform-core"));
		fieldMap.put("fdefault_root_parent", ResManager.loadKDString("层次结构", "DataCopySearcher_5", "isc-iscb-platform-core"));
		fieldMap.put("froot_node_creteria", ResManager.loadKDString("层次结构", "DataCopySearcher_5", "isc-iscb-platform-core"));
		fieldMap.put("ffixed_value", ResManager.loadKDString("字段映射-直接赋值", "DataCopySearcher_6", "isc-iscb-platform-core"));
		fieldMap.put("fvalue_fixed", ResManager.loadKDString("过滤条件-固定比较值", "DataCopySearcher_7", "isc-iscb-platform-core"));
	}

	/**
	 * Checks the fields in a fixed order: hierarchy fields on the row, then mapping and filter
	 * fixed values from child queries, then the script fields. Each match is recorded on the
	 * returned item.
	 */
	@Override
	public SearchItem convert(DataRow dataRow, String keyword) {
		long fid = D.l(dataRow.get("fid"));
		SearchItem searchItem = new SearchItem(this.resourceType, fid, keyword);
		searchLevelFields(dataRow, searchItem);
		searchMappingFixedValue(searchItem);
		searchFilterFixedValue(searchItem);
		searchScriptFields(dataRow, searchItem);
		return searchItem;
	}

	/**
	 * Loads the filter rows for this resource id and stops at the first row where addLocation
	 * returns true, so later rows are not examined.
	 */
	private void searchFilterFixedValue(SearchItem searchItem) {
		List<DataRow> list = SearchUtil.query(QUERY_FILTER_FIX_VALUE, Collections.singletonList(searchItem.getResourceId()), Collections.singletonList(-5));
		for (DataRow row : list) {
			if (searchItem.addLocation(row, "fvalue_fixed")) {
				break;
			}
		}
	}

	private void searchScriptFields(DataRow dataRow, SearchItem searchItem) {
		searchItem.addLocation(dataRow, "fsrc_retrieve_script_tag");
		searchItem.addLocation(dataRow, "freader_script_tag");
		searchItem.addLocation(dataRow, "fmapping_script_tag");
		searchItem.addLocation(dataRow, "ftarget_script_tag");
	}

	private void searchLevelFields(DataRow dataRow, SearchItem searchItem) {
		searchItem.addLocation(dataRow, "fparent_field");
		searchItem.addLocation(dataRow, "fdefault_root_parent");
		searchItem.addLocation(dataRow, "froot_node_creteria");
	}

	/**
	 * Works like searchFilterFixedValue but on the field mapping table.
	 */
	private void searchMappingFixedValue(SearchItem searchItem) {
		List<DataRow> list = SearchUtil.query(QUERY_MAPPING_FIX_VALUE, Collections.singletonList(searchItem.getResourceId()),
				Collections.singletonList(-5));
		for (DataRow row : list) {
			if (searchItem.addLocation(row, "ffixed_value")) {
				break;
			}
		}
	}

	/**
	 * Must select every column that convert reads from the main row; the fixed values are queried
	 * separately for each resource.
	 */
	@Override
	public String getQuerySql() {
		return "select fid , fnumber, freader_script_tag, fsrc_retrieve_script_tag, "
				+ " fmapping_script_tag, "
				+ " ftarget_script_tag, "
				+ " fparent_field, "
				+ " fdefault_root_parent, "
				+ " froot_node_creteria "
				+ " from t_iscb_data_copy ";
	}

	@Override
	public Map<String, String> getFieldMap() {
		return Collections.unmodifiableMap(this.fieldMap);
	}

}
