/*
 * Maps each execution state to a one-letter code and a localized description. A static map, filled
 * once at class load from values(), lets getDescByStatus turn a stored code back into text and
 * raise IscBizException for any code that no constant carries.
 */
package kd.isc.iscb.platform.core.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 执行状态 常量
 * */
public enum ExecutionStatus {

	CREATE("C",new MultiLangEnumBridge("创建", "ExecutionStatus_10", "isc-iscb-platform-core")),
	EXECUTIONING("R",new MultiLangEnumBridge("执行中", "ExecutionStatus_11", "isc-iscb-platform-core")),
	FINISHED("S", new MultiLangEnumBridge("完成", "ExecutionStatus_12", "isc-iscb-platform-core")),
	FAIL("F", new MultiLangEnumBridge("失败", "ExecutionStatus_13", "isc-iscb-platform-core")),
	UNDONE("X", new MultiLangEnumBridge("已撤销", "ExecutionStatus_14", "isc-iscb-platform-core")),
	WAIT("W",new MultiLangEnumBridge("等待中", "ExecutionStatus_15", "isc-iscb-platform-core")),
	PART("P", new MultiLangEnumBridge("部分成功", "ExecutionStatus_16", "isc-iscb-platform-core"));

	private String status;
	private MultiLangEnumBridge desc;

	public String getStatus() {
		return status;
	}

	/**
	 * Keyed by code, so a lookup with "S" yields the bridge of FINISHED. It is filled in the
	 * static block below, which runs after all constants are built.
	 */
	private static final Map<String, MultiLangEnumBridge> descMap = new HashMap<String, MultiLangEnumBridge>();
	static {
		for (ExecutionStatus es : ExecutionStatus.values()) {
			descMap.put(es.status, es.desc);
		}
	}

	/** 状态对应的描述信息 */
	public static String getDescByStatus(String status) {
		MultiLangEnumBridge bridge = descMap.get(status);
		// A missing code and a bridge whose text loads as null both fall through to the same
		// exception.
		String desc_ = bridge == null ? null : bridge.loadKDString();
		if (desc_ == null) {
			throw new IscBizException(String
					.format(ResManager.loadKDString("枚举类ExecutionStatus中没有状态为%s的常量。", "ExecutionStatus_9", "isc-iscb-platform-core"), status));
		}
		return desc_;
	}

	private ExecutionStatus(String status, MultiLangEnumBridge desc) {
		this.status = status;
		this.desc = desc;
	}
}
