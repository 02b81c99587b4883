/*
 * Defines the kinds of trace records and gives each one a localized display label, the name of the
 * entity that holds the traced object, and extra detail about it; the entity and extra detail are
 * optional. The static helpers take the kind as a string and resolve it with valueOf. If that
 * lookup or the per-constant call fails, getEntity and getLabel return the input string and
 * getExtInfo returns an empty map. Constants can override entity() or, like EXE_APIF,
 * entity(String). The base entity(String) forwards to entity(), so callers always go through the
 * one-argument form. getTime turns a millisecond duration into a localized text.
 */
package kd.isc.iscb.platform.core.trace;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.runtime.ActivitySync;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * Every constant must implement label(). A constant that overrides neither entity method has a
 * null entity, as EXE_RPC, HTTP and the trigger kinds below do.
 */
public enum TraceType {

	NEW_JOB {
		@Override
		public String label() {
			// 新建后台任务
			return ResManager.loadKDString("新建后台任务", "TraceType_0", "isc-iscb-platform-core", new Object[0]);
		}
		
		// NEW_JOB and EXE_JOB return the same entity, so creating a job and running it resolve to
		// one place.
		protected String entity() {
			return "isc_job_inst";
		}
	},
	EXE_JOB {
		@Override
		public String label() {
			// 执行后台任务
			return ResManager.loadKDString("执行后台任务", "TraceType_1", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_job_inst";
		}
	},
	
	/**
	 * The process-instance kinds from NEW_SFP to IGN_SFP all return the same entity. They differ
	 * only in label and, for EXE_SFP, in extra info.
	 */
	NEW_SFP {
		@Override
		public String label() {
			// 新建服务流程实例
			return ResManager.loadKDString("新建服务流程实例", "TraceType_2", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_sf_proc_inst";
		}
	},
	EXE_SFP {
		@Override
		public String label() {
			// 执行服务流程实例
			return ResManager.loadKDString("执行服务流程实例", "TraceType_3", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_sf_proc_inst";
		}
		
		// The number argument is ignored. The runtime is loaded from defId and its trace info is
		// picked by tag. Any exception thrown here reaches the static getExtInfo, which turns it
		// into an empty map.
		protected Map<String, Object> getExtInfo(String number, long defId, String tag) {
			FlowRuntime run = ProcessRuntime.loadRuntime(defId);
			return ActivitySync.getTraceInfo(run, tag);
		}
	},
	SFP_TW {
		@Override
		public String label() {
			// 服务流程时间等待
			return ResManager.loadKDString("服务流程时间等待", "TraceType_4", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_sf_proc_inst";
		}
	},
	TM_SFP {
		@Override
		public String label() {
			// 撤销服务流程实例
			return ResManager.loadKDString("撤销服务流程实例", "TraceType_5", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_sf_proc_inst";
		}
	},
	REDO_SFP {
		@Override
		public String label() {
			// 重试服务流程实例
			return ResManager.loadKDString("重试服务流程实例", "TraceType_6", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_sf_proc_inst";
		}
	},
	JUMP_SFP {
		@Override
		public String label() {
			// 流程实例跳转
			return ResManager.loadKDString("流程实例跳转", "TraceType_7", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_sf_proc_inst";
		}
	},
	IGN_SFP {
		@Override
		public String label() {
			// 忽略活动实例
			return ResManager.loadKDString("忽略活动实例", "TraceType_8", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_sf_proc_inst";
		}
	},
	EXE_SFF {
		@Override
		public String label() {
			// 执行服务流程
			return ResManager.loadKDString("执行服务流程(F)", "TraceType_9", "isc-iscb-platform-core", new Object[0]);
		}
		
		// EXE_SFF points at a different entity from the instance kinds above, although its label
		// also speaks of a service flow.
		protected String entity() {
			return "isc_service_flow_r";
		}
	},
	
	/**
	 * The data-integration kinds split into execution (E), copy (S), trigger (T) and batch-stage
	 * entities. Their labels carry the matching letter so that kinds sharing a base text can be
	 * told apart.
	 */
	NEW_DCE {
		@Override
		public String label() {
			// 新建数据集成任务
			return ResManager.loadKDString("新建数据集成任务", "TraceType_10", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_data_copy_execution";
		}
	},
	EXE_DCE {
		@Override
		public String label() {
			// 执行数据集成
			return ResManager.loadKDString("执行数据集成(E)", "TraceType_11", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_data_copy_execution";
		}
	},
	EXE_DCS {
		@Override
		public String label() {
			// 执行数据集成
			return ResManager.loadKDString("执行数据集成(S)", "TraceType_12", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_data_copy";
		}
	},
	EXE_DCT {
		@Override
		public String label() {
			// 执行数据集成
			return ResManager.loadKDString("执行数据集成(T)", "TraceType_13", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_data_copy_trigger";
		}
	},
	NEW_DCB {
		@Override
		public String label() {
			// 新建数据集成分批
			return ResManager.loadKDString("新建数据集成分批", "TraceType_14", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_data_copy_taskstage";
		}
	},
	EXE_DCB {
		@Override
		public String label() {
			// 执行数据集成分批
			return ResManager.loadKDString("执行数据集成分批", "TraceType_15", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_data_copy_taskstage";
		}
	},
	
	EXE_APIF {
		@Override
		public String label() {
			// 执行API(F)
			return ResManager.loadKDString("执行API(F)", "TraceType_16", "isc-iscb-platform-core", new Object[0]);
		}
		
		// Takes the entity from the part of the number before the first slash. For example,
		// "abc/def" gives p = 3 and returns "abc", and a number with no slash returns null. A null
		// number throws here, and getEntity then returns the type string. The no-argument entity()
		// still returns null for this constant.
		protected String entity(String number) {
			int p = number.indexOf('/');
			return p < 0 ? null : number.substring(0, p);
		}
	},
	EXE_RPC {
		@Override
		public String label() {
			// 执行RPC
			return ResManager.loadKDString("执行通用RPC", "TraceType_17", "isc-iscb-platform-core", new Object[0]);
		}
	},
	EXE_APIL {
		@Override
		public String label() {
			// 执行API(L)
			return ResManager.loadKDString("执行API(L)", "TraceType_18", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_apic_log";
		}
	},
	
	/**
	 * HTTP has no entity or extra info, so getEntity returns null for it.
	 */
	HTTP {
		@Override
		public String label() {
			// Web访问
			return ResManager.loadKDString("Web访问", "TraceType_19", "isc-iscb-platform-core", new Object[0]);
		}
	},
	
	XMQC {
		@Override
		public String label() {
			// 外部MQ消费消息
			return ResManager.loadKDString("外部MQ消费消息", "TraceType_20", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_mq_data_received";
		}
	},
	XMQP {
		@Override
		public String label() {
			// 外部MQ发布消息
			return ResManager.loadKDString("外部MQ发布消息", "TraceType_21", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_mq_data_published";
		}
	},
	XMQP2 {
		@Override
		public String label() {
			// 重发外部MQ消息
			return ResManager.loadKDString("重发外部MQ消息", "TraceType_22", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_mq_data_published";
		}
	},
	XMQB {
		@Override
		public String label() {
			// 外部MQ触发单据操作
			return ResManager.loadKDString("外部MQ触发单据操作", "TraceType_23", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_mq_bill_data_task";
		}
	},
	IMQC {
		@Override
		public String label() {
			// 内部MQ调用
			return ResManager.loadKDString("内部MQ调用", "TraceType_24", "isc-iscb-platform-core", new Object[0]);
		}
		
		protected String entity() {
			return "isc_mq_starter_log";
		}
	},
	
	IERP_BOTP {
		@Override
		public String label() {
			// 本地BOTP
			return ResManager.loadKDString("本地BOTP", "TraceType_25", "isc-iscb-platform-core", new Object[0]);
		}
	},
	EAS_BOTP {
		@Override
		public String label() {
			// EAS-BOTP
			return "EAS-BOTP";
		}
	},
	
	/**
	 * MQ through UNDEFINED carry only a label, so their entity is null and their extra info is
	 * empty.
	 */
	MQ {
		@Override
		public String label() {
			// 消息触发
			return ResManager.loadKDString("消息触发", "TraceType_26", "isc-iscb-platform-core", new Object[0]);
		}
	},
	MSVC {
		@Override
		public String label() {
			// 微服务
			return ResManager.loadKDString("微服务", "TraceType_27", "isc-iscb-platform-core", new Object[0]);
		}
	},
	OAPI {
		@Override
		public String label() {
			// 开放平台
			return ResManager.loadKDString("开放平台", "TraceType_28", "isc-iscb-platform-core", new Object[0]);
		}
	},
	FRONT {
		@Override
		public String label() {
			// 前端操作
			return ResManager.loadKDString("前端操作", "TraceType_29", "isc-iscb-platform-core", new Object[0]);
		}
	},
	TIMER {
		@Override
		public String label() {
			// 定时执行
			return ResManager.loadKDString("定时执行", "TraceType_30", "isc-iscb-platform-core", new Object[0]);
		}
	},
	EVENT {
		@Override
		public String label() {
			// 事件触发
			return ResManager.loadKDString("事件触发", "TraceType_31", "isc-iscb-platform-core", new Object[0]);
		}
	},
	UNIT {
		@Override
		public String label() {
			// 单元测试
			return ResManager.loadKDString("单元测试", "TraceType_32", "isc-iscb-platform-core", new Object[0]);
		}
	},
	CALLBACK {
		@Override
		public String label() {
			// 连接器回调
			return ResManager.loadKDString("连接器回调", "TraceType_33", "isc-iscb-platform-core", new Object[0]);
		}
	},
	UNDEFINED {
		@Override
		public String label() {
			// 未定义
			return ResManager.loadKDString("未定义", "TraceType_34", "isc-iscb-platform-core", new Object[0]);
		}
	},
	;
	
	/**
	 * Null means no entity is linked to this kind.
	 */
	protected String entity() {
		return null;
	}
	
	/**
	 * Callers go through this form, so a constant that overrides only entity() is still reached,
	 * and one that overrides this form can use the number.
	 */
	protected String entity(String number) {
		return entity();
	}
	
	/**
	 * The default is the shared immutable empty map, so callers must not add to the result.
	 */
	protected Map<String, Object> getExtInfo(String number, long defId, String tag) {
		return Collections.emptyMap();
	}
	
	public abstract String label();
	
	/**
	 * valueOf throws for an unknown name and for a null type. The catch then returns the type
	 * unchanged, which may be null. For example, ("EXE_APIF", "x/y") gives "x" and ("FOO", "x/y")
	 * gives "FOO".
	 */
	public static String getEntity(String type, String number) {
		try {
			return valueOf(type).entity(number);
		} catch (Exception e) {
			return type;
		}
	}
	
	/**
	 * An unknown name such as "FOO" comes back as "FOO", so old or foreign type strings still show
	 * as something.
	 */
	public static String getLabel(String type) {
		try {
			return valueOf(type).label();
		} catch (Exception e) {
			return type;
		}
	}
	
	/**
	 * Any failure, whether a bad name or an error while loading the runtime in EXE_SFP, gives an
	 * empty map instead of an exception.
	 */
	public static Map<String, Object> getExtInfo(String type, String number, long defId, String tag) {
		try {
			return valueOf(type).getExtInfo(number, defId, tag);
		} catch (Exception e) {
			return Collections.emptyMap();
		}
	}
	
	/**
	 * Picks the unit by size: below 1000 ms, below 60000 (one minute), below 3600000 (one hour),
	 * otherwise hours. An int of milliseconds tops out at about 596 hours.
	 */
	public static String getTime(int time) {
		if (time < 1000) {
			// "%s 毫秒"
			return String.format(ResManager.loadKDString("%s 毫秒", "TraceType_39", "isc-iscb-platform-core", new Object[0]), Math.max(time, 0.1));
		} else if (time < 60000) {
			// "%s秒"
			return String.format(ResManager.loadKDString("%s秒", "TraceType_40", "isc-iscb-platform-core", new Object[0]), new DecimalFormat("#,###.0").format(time / 1000d));
		} else if (time < 3600000) {
			// "%s分钟"
			return String.format(ResManager.loadKDString("%s分钟", "TraceType_41", "isc-iscb-platform-core", new Object[0]), new DecimalFormat("#,###.0").format(time / 60000d));
		} else {
			// "%s小时"
			return String.format(ResManager.loadKDString("%s小时", "TraceType_42", "isc-iscb-platform-core", new Object[0]), new DecimalFormat("#,###.0").format(time / 3600000d));
		}
	}
	
}
