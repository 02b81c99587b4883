/*
 * Maps the records in the flow variable named by srcVarName through a data-copy mapping built from
 * schema, and stores the result in the variable named by tarVarName. invoke wraps a single map as
 * a one-row list. getTarData translates each source row into a target map. pushResult stores
 * either the whole list or its only element. Unless safe mode is on, the target variable's current
 * maps are reused as merge targets, so their row count must match the source. The mapping
 * parameters are disposed after every run, whether it succeeds or fails.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class FieldMappingApplication implements Application {

	private DynamicObject schema;
	private String srcVarName, tarVarName;
	/**
	 * tarVariableIsArray chooses between storing a list and storing one map; is_safe_mode, when
	 * true, makes each run start from fresh target maps instead of merging into the target
	 * variable's current value.
	 */
	private boolean tarVariableIsArray, is_safe_mode;
	private String title;

	public FieldMappingApplication(DynamicObject schema, Object srcVarName, Object tarVarName, String title, boolean tarVariableIsArray, boolean is_safe_mode) {
		this.schema = schema;
		this.srcVarName = D.s(srcVarName);
		this.tarVarName = D.s(tarVarName);
		this.tarVariableIsArray = tarVariableIsArray;
		this.title = title;
		this.is_safe_mode = is_safe_mode;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		Object srcValue = e.get(srcVarName);
		// An empty source value, as judged by ObjectUtils.isEmpty, leaves the target variable
		// untouched.
		if (ObjectUtils.isEmpty(srcValue))
			return;
		if (srcValue instanceof Map) {
			Map<String, Object> srcData = (Map<String, Object>) srcValue;
			pushResult(e, getTarData(e, Collections.singletonList(srcData)));
		} else if (srcValue instanceof List) {
			pushResult(e, getTarData(e, (List<Map<String, Object>>) srcValue));
		} else {
			// Any other value type, such as a string or a number, is rejected, and the node title
			// and the value appear in the message.
			throw new IscBizException(String.format(ResManager.loadKDString("节点 (%1$s), 非list和map结构数据：%2$s", "FieldMappingApplication_12", "isc-iscb-platform-core", new Object[0]), title, srcValue));
		}
	}

	private void pushResult(Execution e, List<Map<String, Object>> tarData) {
		if (tarVariableIsArray) {
			e.set(tarVarName, tarData);
		} else {
			int size = tarData.size();
			// Without array mode only one converted row is allowed; for example, a source list of
			// 3 maps gives size 3 and throws here.
			if (size > 1) {
				throw new IscBizException(String.format(ResManager.loadKDString("节点 (%1$s),变量： (%2$s) 没有选择定义数组结构，数据转换之后的结果包含对象数：%3$s条", "FieldMappingApplication_13", "isc-iscb-platform-core", new Object[0]), title, tarVarName, size));
			}
			e.set(tarVarName, tarData.get(0));
		}
	}

	private List<Map<String, Object>> getTarData(Execution execution, List<Map<String, Object>> list) {
		DataCopyParam param = new DataCopyParam(schema);
		param.setNoJudgeFields();
		DataCopyMapping mapping = new DataCopyMapping(param);
		List<Map<String, Object>> result = new ArrayList<>(list.size());
		// In safe mode the current target is ignored, so lastTar stays null and each row gets a
		// new LinkedHashMap.
		Object tarData = is_safe_mode ? null : execution.get(tarVarName);
		List<Map<String, Object>> lastTar = null;
		if (tarData instanceof Map) {
			lastTar = Collections.singletonList((Map<String, Object>) tarData);
		} else if (tarData instanceof List) {
			lastTar = (List<Map<String, Object>>) tarData;
		}
		// Merging pairs source row i with existing target row i, so the lengths must match; for
		// example, 2 source rows against a single target map (counted as 1 row) fail here, with
		// both counts in the error data.
		if (lastTar != null && lastTar.size() != list.size()) {
			IscBizException err = new IscBizException(String.format(ResManager.loadKDString("节点 (%s) 中源对象的数据量与上一次取数的长度不匹配,字段映射节点‘合并字段’出错，请检查取数条件。如果是分录赋值，请使用脚本节点处理。", "FieldMappingApplication_14", "isc-iscb-platform-core", new Object[0]), title));
			err.setData(ResManager.loadKDString("来源数据：", "FieldMappingApplication_15", "isc-iscb-platform-core", new Object[0]) + "\r\n" + String.format(ResManager.loadKDString("%s 行。", "FieldMappingApplication_16", "isc-iscb-platform-core", new Object[0]), list.size()) + "\r\n\r\n"
					+ ResManager.loadKDString("目标数据：", "FieldMappingApplication_17", "isc-iscb-platform-core", new Object[0]) + "\r\n" + String.format(ResManager.loadKDString("%s 行。", "FieldMappingApplication_16", "isc-iscb-platform-core", new Object[0]), lastTar.size()));
			throw err;
		}
		try {
			for (int i = 0; i < list.size(); i++) {
				SignalManager.checkCancelSignal();
				// The row is copied so that adding the "$" key, which exposes the execution to the
				// mapping, does not change the caller's map.
				Map<String, Object> src = new HashMap<>(list.get(i));
				src.put("$", execution);
				// When merging, translateAll writes into the existing target map in place, so the
				// previous target's maps are changed as well as returned.
				Map<String, Object> tar = lastTar == null ? new LinkedHashMap<>(src.size()) : lastTar.get(i);
				try {
					mapping.translateAll(src, tar);
					result.add(tar);
				} catch (Exception e) {
					// A business exception is kept as it is, and any other exception is wrapped
					// with the 1-based row number; both get the source and target JSON attached,
					// each trimmed to 2000 characters.
					IscBizException err = e instanceof IscBizException ? (IscBizException) e : new IscBizException(String.format(ResManager.loadKDString("第%1$s条输入数据转换过程发生异常，原因：%2$s", "FieldMappingApplication_18", "isc-iscb-platform-core", new Object[0]), i + 1, e.getMessage()), e);
					StringBuilder str = new StringBuilder();
					str.append(ResManager.loadKDString("来源数据：", "FieldMappingApplication_15", "isc-iscb-platform-core", new Object[0]));
					str.append("\r\n");
					str.append(StringUtil.trim(Json.toString(src), 2000));
					str.append("\r\n\r\n");
					str.append(ResManager.loadKDString("目标数据：", "FieldMappingApplication_17", "isc-iscb-platform-core", new Object[0]));
					str.append("\r\n");
					str.append(StringUtil.trim(Json.toString(tar), 2000));
					err.setData(str.toString());
					throw err;
				}
			}
		} finally {
			// Disposal also runs when checkCancelSignal or the mapping throws.
			param.dispose();
		}
		return result;
	}

	public String toString() {
		return "FieldMappingApplication";
	}
}
