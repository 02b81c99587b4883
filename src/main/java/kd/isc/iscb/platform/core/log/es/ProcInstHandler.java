/*
 * Log handler for process instances. It copies its settings from a given handler and fills the
 * bill state from a plain text field when the base conversion left it empty.
 */
package kd.isc.iscb.platform.core.log.es;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/**
 * 服务流程实例（isc_sf_proc_inst）的ES日志处理器：
 * 流程实例的状态字段是文本（如 Complete、Failed），不是下拉列表，日志记录的单据状态直接取其值
 */
public class ProcInstHandler extends LogHandler {

	private static final String STATE = "state";

	public ProcInstHandler(LogHandler config) {
		// With a null config, every setting keeps its default.
		if (config != null) {
			setMetaNumber(config.getMetaNumber());
			setTableName(config.getTableName());
			setSortTimeField(config.getSortTimeField());
			setKeyWordFields(config.getKeyWordFields());
			setBaseData(config.isBaseData());
			setDependMetas(config.getDependMetas());
			setStateField(config.getStateField());
		}
	}

	@Override
	public DynamicObject convertToLogRecord(DynamicObject log) {
		DynamicObject record = super.convertToLogRecord(log);
		if (D.s(record.get(BILLSTATE)) == null) {
			// Uses the configured state field, falling back to the field named state.
			String field = getStateField() == null ? STATE : getStateField();
			record.set(BILLSTATE, log.getString(field));
		}
		return record;
	}
}
