/*
 * Maps service or query parameters into the paramtable table. The required flag uses the literal
 * key "required" for both the column and the field.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

/**
 * 服务、查询的参数（param_entryentity）：表格 paramtable
 */
public class ParamsBuilder extends AbstractEntryInfoBuilder {

    @Override
    protected String getEntryName() {
        return "param_entryentity";
    }

    @Override
    protected String getTableKey() {
        return "paramtable";
    }

    @Override
    protected String[][] getColumns() {
        return new String[][]{{NUMBER, "param_number"}, {TITLE, "param_label"}, {DATATYPE, "param_type"}, {MODALTYPE, "param_schema"}, {"required", "required"}};
    }
}
