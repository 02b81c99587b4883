package kd.isc.iscb.platform.core.job;

/**
 * 后台任务引擎的常量
 */
public interface Const {

	/** 任务实例的实体 */
	String JOB_ENTITY = "isc_job_inst";

	/** 任务实例表 */
	String JOB_TABLE = "t_isc_job_inst";

	/** 数据源路由 */
	String ROUTE = "ISCB";
}
