package kd.isc.iscb.platform.core.datacomp.strategy;

import kd.isc.iscb.platform.core.datacomp.DataCompInput;
import kd.isc.iscb.platform.core.datacomp.DataCompRunner;

/**
 * 数据对比策略
 */
public interface CompStrategy {

	/** 准备对比：打开源数据读取器，设置源单行数 */
	void init(DataCompInput input);

	/** 逐行对比源单与目标单，记录差异 */
	void execute(DataCompRunner runner);

	/** 释放资源 */
	void dispose();
}
