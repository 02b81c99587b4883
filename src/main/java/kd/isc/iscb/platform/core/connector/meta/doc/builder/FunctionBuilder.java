/*
 * Maps the functions of an integration object into the functiontable table: name, label and
 * remark, in that column order.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

/**
 * 集成对象的函数（function_entryentity）：表格 functiontable
 */
public class FunctionBuilder extends AbstractEntryInfoBuilder {

    @Override
    protected String getEntryName() {
        return "function_entryentity";
    }

    @Override
    protected String getTableKey() {
        return "functiontable";
    }

    @Override
    protected String[][] getColumns() {
        return new String[][]{{NUMBER, "function_name"}, {TITLE, "function_label"}, {REMARK, "function_remark"}};
    }
}
