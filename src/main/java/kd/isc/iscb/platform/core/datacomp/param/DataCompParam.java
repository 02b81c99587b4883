/*
 * Holds the parameters for one comparison execution. It wraps the schema in a DataCopyParam marked
 * as a data-comparison case, and keeps a Counter that the running job fills and the progress
 * methods read. Filters are built from the data_scope entries of the isc_data_comp record: each
 * value comes from a fixed value or a named execution parameter and is then evaluated as an
 * expression. Timestamp fields, the timestamp expression, compensation settings and the update
 * field lists are loaded lazily on first access and cached in fields.
 */
package kd.isc.iscb.platform.core.datacomp.param;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.data.ValueRange;

public class DataCompParam {

    private static final String FILTER_VALUE_VAR = "filter_value_var";
    private static final String FILTER_VALUE_FIXED = "filter_value_fixed";
    private static final String FILTER_LINK = "filter_link";
    private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
    private static final String FILTER_VALUE = "filter_value";
    private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
    private static final String FILTER_COMPARE = "filter_compare";
    private static final String FILTER_COLUMN = "filter_column";

    private DataCopyParam dataCopyParam;
    private DynamicObject execution;
    /**
     * One Counter per execution; the thread's progress and summary methods read this same object.
     */
    private Counter counter = new Counter();

    private Pair<String,String> tarTsField;
    private Pair<String,String> srcTsField;
    private String tsExpr;

    private DynamicObject compensateSchema;
    private boolean flag;

    private List<String> srcList ;
    private List<String> tarList ;

    private DataCompParam(DynamicObject schema) {
        Map<String, Object> map = new HashMap<>(1);
        map.put("datacomp", "1");
        this.dataCopyParam = new DataCopyParam(schema, map);//标记为数据对比场景
    }

    /**
     * execution must be the isc_data_comp_exe record, because later calls read data_comp_id,
     * strategy and params_entryentity from it.
     */
    public DataCompParam(DynamicObject execution, DynamicObject schema) {
        this(schema);
        this.execution = execution;
    }

    public Counter getCounter() {
        return this.counter;
    }

    public DataCopyParam getDataCopyParam(){return this.dataCopyParam;}

    private Map<String, Object> getFilterParams() {
        // Turns the execution's parameter rows into a name-to-value map; a repeated name keeps the
        // last row's value.
        DynamicObjectCollection filterEntry = this.execution.getDynamicObjectCollection("params_entryentity");
        Map<String,Object> params = new HashMap<>(filterEntry.size());
        for (DynamicObject object : filterEntry) {
            params.put(object.getString("param_name"),object.get("param_value"));
        }
        return params;
    }

    public List<Map<String, Object>> prepareFilter() {
        Map<String, Object> params = getFilterParams();
        // Each call reloads the comparison record from the database.
        DynamicObject comp = BusinessDataServiceHelper.loadSingle(this.execution.getLong("data_comp_id"),"isc_data_comp");
        DynamicObjectCollection filter_entries = (DynamicObjectCollection) comp.get("data_scope");
        List<Map<String, Object>> filter  = prepareFilter(params,filter_entries);
        // An empty result becomes the shared immutable empty list.
        return filter.isEmpty() ? Collections.<Map<String, Object>>emptyList() : filter;
    }

    private List<Map<String, Object>> prepareFilter(Map<String, Object> params, DynamicObjectCollection filter_entries) {
        List<Map<String, Object>> filter = new ArrayList<>();
        for (DynamicObject obj : filter_entries) {
            Object filter_column = obj.get(FILTER_COLUMN);
            Object compare = obj.get(FILTER_COMPARE);
            Object value = parseFilterValue(params,obj);

            checkFilterValue(filter_column,compare,value);

            // A range value expands into two filter rows; any other value becomes one row that
            // copies the entry's brackets and link.
            if (value instanceof ValueRange) {
                handleValueRange(filter,obj,filter_column,(ValueRange<?>)value );
            } else {
                Map<String, Object> item = new HashMap<>();
                item.put(FILTER_LEFT_BRACKET, obj.get(FILTER_LEFT_BRACKET));
                item.put(FILTER_COLUMN, filter_column);
                item.put(FILTER_COMPARE, compare);
                item.put(FILTER_VALUE, value);
                item.put(FILTER_RIGHT_BRACKET, obj.get(FILTER_RIGHT_BRACKET));
                item.put(FILTER_LINK, obj.get(FILTER_LINK));
                filter.add(item);
            }
        }
        return filter;
    }

    private Object parseFilterValue(Map<String, Object> params, DynamicObject obj) {
        Object value = obj.get(FILTER_VALUE_FIXED);
        value = getFilterValue(params,obj,value);
        // The resolved value is always run through ExprEvaluator with this DataCopyParam, whether
        // it came from a fixed value or from a variable.
        value = ExprEvaluator.calc(value,dataCopyParam,null,null);
        return value;
    }

    private Object getFilterValue(Map<String, Object> params, DynamicObject obj, Object value) {
        // A fixed value wins whenever D.s gives non-null; otherwise the variable name is looked
        // up, and an unknown name yields null.
        if(D.s(value)!=null){
            return value;
        }
        String filter_value_var = obj.getString(FILTER_VALUE_VAR);
        return params.get(filter_value_var);
    }

    private void checkFilterValue(Object filter_column, Object compare, Object value) {
        // A null value is allowed only for IS_NULL and IS_NOT_NULL comparisons.
        if (value == null && !"IS_NULL".equals(compare) && !"IS_NOT_NULL".equals(compare)) {
            throw new IscBizException(String.format(ResManager.loadKDString("条件字段(%s)没有设置比较值！","DataCompParam_2", "isc-iscb-platform-core", new Object[0]), filter_column));
        }
    }

    private void handleValueRange(List<Map<String, Object>> filter,DynamicObject obj,Object filter_column,ValueRange<?> value) {
        Map<String, Object> item = new HashMap<>();
        String leftBracket = D.s(obj.get(FILTER_LEFT_BRACKET));
        String rightBracket = D.s(obj.get(FILTER_RIGHT_BRACKET));

        // The pair is wrapped in an extra bracket so the entry's link applies to both bounds
        // together. For example, entry brackets "(" and ")" with link OR and range 1..10 give "(("
        // column >= 1 AND, then column <= 10 "))" OR.
        item.put(FILTER_LEFT_BRACKET, leftBracket==null ? "(" :  "(" + leftBracket);
        item.put(FILTER_COLUMN, filter_column);
        item.put(FILTER_COMPARE, ">=");
        item.put(FILTER_VALUE, value.getLBound());
        item.put(FILTER_LINK, "AND");
        filter.add(item);
        item = new HashMap<>();
        item.put(FILTER_COLUMN, filter_column);
        item.put(FILTER_COMPARE, "<=");
        item.put(FILTER_VALUE, value.getUBound());
        item.put(FILTER_RIGHT_BRACKET, rightBracket == null ? ")" : rightBracket + ")");
        item.put(FILTER_LINK, obj.get(FILTER_LINK));
        filter.add(item);
    }

    public String getExecutionId() {
        return this.execution.getString("id");
    }

    public String getStrategy() {
        return this.execution.getString("strategy");
    }

    private void getCompExpr(){
        // Loads the record again and fills all three timestamp settings at once; the getters below
        // trigger this when their own field is still null.
        DynamicObject comp = BusinessDataServiceHelper.loadSingle(this.execution.getLong("data_comp_id"),"isc_data_comp");
        String src_ts_field = comp.getString("src_ts_field");
        String tar_ts_field = comp.getString("tar_ts_field");
        this.tarTsField = getCompField(tar_ts_field);
        this.tsExpr = comp.getString("ts_expr");
        this.srcTsField = getCompField(src_ts_field);
    }

    private void initSynParam(){
        DynamicObject comp = BusinessDataServiceHelper.loadSingle(this.execution.getLong("data_comp_id"),"isc_data_comp");
        this.compensateSchema = comp.getDynamicObject("trigger");
        // isFlag and getCompensateSchema decide whether to load by checking compensateSchema. If
        // the record has no trigger, the record is reloaded on each call.
        this.flag = comp.getBoolean("auto_compensate");
    }

    private Pair<String,String> getCompField(String tar_ts_field) {
        // Splits text of the form name(type). For "ts(datetime)" the result is ("ts",
        // "(datetime"): the type part keeps the opening bracket. Text without "(" makes substring
        // throw.
        int index1 = tar_ts_field.indexOf('(');
        String tarField = tar_ts_field.substring(0, index1);
        String tarType = tar_ts_field.substring(index1, tar_ts_field.indexOf(')'));
        return new Pair(tarField,tarType);
    }

    public DynamicObject getCompensateSchema() {
        if (this.compensateSchema==null){
            initSynParam();
        }
        return compensateSchema;
    }

    public boolean isFlag() {
        if (this.compensateSchema==null){
            initSynParam();
        }
        return flag;
    }

    public Pair<String, String> getSrcTsField() {
        if (this.srcTsField==null){
            getCompExpr();
        }
        return srcTsField;
    }

    public Pair<String, String> getTarTsField() {
        if (this.tarTsField==null){
            getCompExpr();
        }
        return tarTsField;
    }

    public String getTsExpress() {
        if (this.tsExpr==null){
            getCompExpr();
        }
        return tsExpr;
    }

    public List<String> getSourceJudgeFields(){
        return getDataCopyParam().getSourceJudgeFields();
    }

    public List<String> getJudgeFields(){
        return getDataCopyParam().getJudgeFields();
    }

    public List<String> getSrcFieldsForUpdate(){
        // Built once: the source judge fields followed by the source timestamp field name. The
        // same list object is returned on later calls.
        if (this.srcList==null){
            this.srcList = new ArrayList<>();
            this.srcList.addAll(getSourceJudgeFields());
            this.srcList.add(getSrcTsField().getA());
        }
        return srcList;
    }

    public List<String> getTarFieldsForUpdate(){
        // Built once: the target judge fields with the target timestamp field name appended last,
        // matching the order of the source list.
        if (this.tarList==null){
            this.tarList = new ArrayList<>();
            this.tarList.addAll(getJudgeFields());
            this.tarList.add(getTarTsField().getA());
        }
        return tarList;
    }
}
