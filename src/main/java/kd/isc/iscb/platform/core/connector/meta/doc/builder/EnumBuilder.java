/*
 * Maps enum constants into the conststable table, putting each constant's value, label and remark
 * in the NAME, DESC and OTHER columns.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

/**
 * 枚举的常量（consts_entryentity）：表格 conststable
 */
public class EnumBuilder extends AbstractEntryInfoBuilder {

    @Override
    protected String getEntryName() {
        return "consts_entryentity";
    }

    @Override
    protected String getTableKey() {
        return "conststable";
    }

    @Override
    protected String[][] getColumns() {
        return new String[][]{{NAME, "const_value"}, {DESC, "const_label"}, {OTHER, "const_remark"}};
    }
}
