/*
 * Maps the events of an integration object into the eventtable table: name, label, type and
 * remark, in that column order.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

/**
 * 集成对象的事件（event_entryentity）：表格 eventtable
 */
public class EventBuilder extends AbstractEntryInfoBuilder {

    @Override
    protected String getEntryName() {
        return "event_entryentity";
    }

    @Override
    protected String getTableKey() {
        return "eventtable";
    }

    @Override
    protected String[][] getColumns() {
        return new String[][]{{NUMBER, "event_name"}, {TITLE, "event_label"}, {TYPE, "event_type"}, {REMARK, "event_remark"}};
    }
}
