/*
 * Each caller carries a multilingual label that label() loads through the bridge on every call.
 * TraceStack uses name() as the trace type and label() as the title.
 */
package kd.isc.iscb.platform.core.trace;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 调用链的发起方：外部调用进入集成云时开始一条新的跟踪
 */
public enum Caller {
	OpenAPI(new MultiLangEnumBridge("开放API", "Caller_0", "isc-iscb-platform-core")),
	MicroSVC(new MultiLangEnumBridge("微服务", "Caller_1", "isc-iscb-platform-core")),
	Timer(new MultiLangEnumBridge("定时执行", "Caller_2", "isc-iscb-platform-core"));

	private final MultiLangEnumBridge label;

	private Caller(MultiLangEnumBridge label) {
		this.label = label;
	}

	public String label() {
		return label.loadKDString();
	}
}
