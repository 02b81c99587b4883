/*
 * Maps service or query results into the resulttable table: number, label, data type and schema,
 * in that column order.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

/**
 * 服务、查询的返回结果（result_entryentity）：表格 resulttable
 */
public class ResultBuilder extends AbstractEntryInfoBuilder {

    @Override
    protected String getEntryName() {
        return "result_entryentity";
    }

    @Override
    protected String getTableKey() {
        return "resulttable";
    }

    @Override
    protected String[][] getColumns() {
        return new String[][]{{NUMBER, "result_number"}, {TITLE, "result_label"}, {DATATYPE, "result_type"}, {MODALTYPE, "result_schema"}};
    }
}
