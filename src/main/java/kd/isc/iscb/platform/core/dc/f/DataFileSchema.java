package kd.isc.iscb.platform.core.dc.f;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据导入导出任务的配置：任务、方案（触发器）、文件格式和元数据
 */
public abstract class DataFileSchema {

	/** 导入/导出任务 */
	protected final DynamicObject job;
	/** 导入/导出方案 */
	protected final DynamicObject trigger;
	/** 文件格式配置 */
	protected final DynamicObject fileschema;
	/** 集成对象（元数据） */
	protected final DynamicObject meta;

	protected DataFileSchema(DynamicObject job, DataFileAction action) {
		this.job = job;
		this.trigger = BusinessDataServiceHelper.loadSingle(job.getDynamicObject("trigger").getPkValue(),
				action.getTriggerFormId());
		this.fileschema = BusinessDataServiceHelper.loadSingle(trigger.getDynamicObject("file_schema").getPkValue(),
				action.getFormId());
		this.meta = BusinessDataServiceHelper.loadSingle(fileschema.get("obj_id"), "isc_metadata_schema");
	}

	public DynamicObject getTrigger() {
		return trigger;
	}

	public DynamicObject getFileschema() {
		return fileschema;
	}
}
