/*
 * Maps the operations of an integration object into the optable table: name, label, type and
 * remark, in that column order.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

/**
 * 集成对象的操作（action_entryentity）：表格 optable
 */
public class OperationBuilder extends AbstractEntryInfoBuilder {

    @Override
    protected String getEntryName() {
        return "action_entryentity";
    }

    @Override
    protected String getTableKey() {
        return "optable";
    }

    @Override
    protected String[][] getColumns() {
        return new String[][]{{NUMBER, "action_name"}, {TITLE, "action_label"}, {TYPE, "action_type"}, {REMARK, "action_remark"}};
    }
}
