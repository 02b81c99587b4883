/*
 * Holds one target-to-source field pairing and its similarity score. When the target field is an
 * entry type, the constructor right away matches the child fields of both sides through
 * AutoMapProcess, using the same algorithm and match ratio, and keeps the resulting items as
 * nested mappings.
 */
package kd.isc.iscb.platform.core.mapping.bean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.mapping.AutoMapProcess;
import kd.isc.iscb.platform.core.mapping.stringsimilarity.StringSimilarity;

/**
 * 单个字段的映射关系
 *
 */
public class FieldMappingItem {
	/**
	 * 源字段
	 */
	private PropertyModel srcProp;
	/**
	 * 目标字段
	 */
	private PropertyModel tarProp;
	/**
	 * 相似度
	 */
	private double similar;
	/**
	 * 若目标字段为单据体类型，则可能存在子字段的映射关系
	 */
	private List<FieldMappingItem> childMappingItems;

	/**
	 * For a target that is not an entry, childMappingItems stays null, so callers must check for
	 * null before walking children.
	 */
	public FieldMappingItem(PropertyModel tarProp, PropertyModel srcProp, double similar, StringSimilarity algorithm, double matchRatio) {
		this.srcProp = srcProp;
		this.tarProp = tarProp;
		this.similar = similar;
		if (tarProp != null && tarProp.isEntry()) {
			// A null source still lets the target's child fields be processed, because an empty
			// source map is passed in its place.
			Map<String, PropertyModel> srcChildProps = (srcProp != null) ? srcProp.getChildProps() : new HashMap<>();
			AutoMapProcess autoMapProcess = new AutoMapProcess(srcChildProps, tarProp.getChildProps(), algorithm, matchRatio);
			childMappingItems = autoMapProcess.handle();
		}
	}

	public PropertyModel getSrcProp() {
		return srcProp;
	}

	public PropertyModel getTarProp() {
		return tarProp;
	}

	public double getSimilar() {
		return similar;
	}

	public List<FieldMappingItem> getChildMappingItems() {
		return childMappingItems;
	}
}
