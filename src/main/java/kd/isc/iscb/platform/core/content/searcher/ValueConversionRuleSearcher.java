/*
 * Builds search items for value-conversion rules of type sql or script. The query returns only
 * those two rule types. For each row, convert checks just the column that holds that type's
 * content: fsql_tag for sql rules and fisc_script_tag for all others. fieldMap gives each of the
 * two columns a localized label.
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

/**
 * 值转换规则-搜索器
 *
 */
public class ValueConversionRuleSearcher implements ContentSearcher {

    private ResourceType resourceType;
    /**
     * Column name to localized label, for the two columns convert may record.
     */
    private Map<String, String> fieldMap;

    public ValueConversionRuleSearcher(ResourceType resourceType) {
        this.resourceType = resourceType;
        fieldMap = new HashMap<String, String>(8);
        fieldMap.put("fsql_tag", ResManager.loadKDString("SQL内容", "ValueConversionRuleSearcher_1", "isc-iscb-platform-core"));
        fieldMap.put("fisc_script_tag",ResManager.loadKDString("集成脚本", "ValueConversionRuleSearcher_2", "isc-iscb-platform-core"));
    }

    @Override
    public SearchItem convert(DataRow dataRow, String keyword) {
        long fid = D.l(dataRow.get("fid"));
        SearchItem searchItem = new SearchItem(resourceType, fid, keyword);
        // Only an exact "sql" goes to fsql_tag; for example "script" or "SQL" goes to
        // fisc_script_tag. Since the query keeps only 'sql' and 'script', in practice the else
        // branch means script.
        String frule_type = D.s(dataRow.get("frule_type"));
        if ("sql".equals(frule_type)) {
            searchItem.addLocation(dataRow, "fsql_tag");
        } else {
            searchItem.addLocation(dataRow, "fisc_script_tag");
        }
        return searchItem;
    }

    @Override
    public Map<String, String> getFieldMap() {
        return Collections.unmodifiableMap(fieldMap);

    }

    @Override
    public String getQuerySql() {
        return "select fid, fnumber, frule_type, fsql_tag, fisc_script_tag from t_isc_value_conver_rule  where frule_type in ('sql','script') ;";
    }

}
