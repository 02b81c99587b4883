/*
 * Builds the in-memory model of one field of an integration object from a metadata row. It derives
 * the full name, detailed label and description, and flags entry and reference types. For an entry
 * type it loads the child schema through PropertyUtil and builds a child PropertyModel for each
 * sub-field that is not an attachment, which recurses into nested entries. Names and labels are
 * chained with "." prefixes so that nested fields carry their parent path.
 */
package kd.isc.iscb.platform.core.mapping.bean;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.mapping.util.PropertyUtil;

/**
 * 标准字段模型
 */
public class PropertyModel {
	private String name;
	private String fullname;
	private String label;
	private String detailedLabel;
	private String detailedDesc;
	private String type;
	private long groupId;
	private boolean isEntry;  // 是否为存在子字段的单据体或子单据体
	private boolean isRef;    // 是否为基础资料类型
	private String schema;
	private boolean isPrimaryKey;
	private boolean required;
	private long metaId;
	private String metaType;

	/**
	 * 若本身为单据体或子单据体字段，childProps 存储其子字段信息
	 */
	private Map<String, PropertyModel> childProps = new LinkedHashMap<>();

	public PropertyModel(String namePrefix, String labelPrefix, long groupId, String metaType, DynamicObject prop) {
		// Reads the row keys prop_name, prop_label, data_type, data_schema, is_primary_key and
		// required.
		this(namePrefix, labelPrefix, groupId, metaType, prop.getString("prop_name"), prop.getString("prop_label"), prop.getString("data_type"), prop.getString("data_schema"),
				prop.getBoolean("is_primary_key"), prop.getBoolean("required"));
	}

	public PropertyModel(String namePrefix, String labelPrefix, long groupId, String metaType, String name,
						 String label, String dataType, String dataSchema,
						 boolean isPrimaryKey, boolean required) {
		this.groupId = groupId;
		this.metaType = metaType;
		this.label = label;
		// Example: labelPrefix "Order." and label "Amount" give "Order.Amount".
		this.detailedLabel = labelPrefix + this.label;
		this.type = dataType;
		this.schema = dataSchema;
		this.isPrimaryKey = isPrimaryKey;
		this.required = required;
		// Must come after detailedLabel, type, isPrimaryKey and required are assigned, because
		// initDetailedDesc reads all four.
		this.detailedDesc = initDetailedDesc();
		this.isEntry = "ENTRIES".equals(type) || "SubHeadEntity".equals(type);
		this.isRef = "REF".equals(type);
		this.name = name;
		// Runs after isRef, groupId, schema and name are set and before fullname is built, so
		// fullname includes the suffix. Example: name "customer" whose schema has a "number" field
		// becomes "customer.number".
		appendNumberFieldIfIsRef();
		this.fullname = namePrefix + this.name;
		// 如果是单据体或者子单据体，那么需要初始化子字段
		if (isEntry) {
			// Must follow the fullname assignment, because children use fullname and detailedLabel
			// as their prefixes. If the schema is not found, getMetaByNumber throws
			// IscBizException.
			initChildProps(groupId, dataSchema);
		}
	}

	/**
	 * 为基础资料字段名添加对应的编码字段
	 */
	private void appendNumberFieldIfIsRef() {
		if (isRef) {
			String numberFieldName = PropertyUtil.findNumberFieldName(groupId, schema);
			if (numberFieldName != null) {
				name = name + "." + numberFieldName;
			}
		}
	}

	/**
	 * The number argument is this field's data_schema. metaId is set only here, so non-entry
	 * fields keep 0.
	 */
	private void initChildProps(long groupId, String number) {
		DynamicObject entryMeta = PropertyUtil.getMetaByNumber(groupId, number);
		this.metaId = entryMeta.getLong("id");
		DynamicObjectCollection propEntries = entryMeta.getDynamicObjectCollection("prop_entryentity");
		for (DynamicObject propEntry : propEntries) {
			if (PropertyUtil.isAttachField(propEntry)) {
				continue;
			}
			// Each child takes the entry schema's type as its metaType.
			PropertyModel propertyModel = new PropertyModel(fullname + ".", detailedLabel + ".", groupId, entryMeta.getString("type"), propEntry);
			// Keyed by child name, which may carry a ".number" suffix; a repeated name overwrites
			// the earlier child. The LinkedHashMap keeps metadata row order.
			childProps.put(propertyModel.getName(), propertyModel);
		}
	}

	public String getDetailedDesc() {
		return detailedDesc;
	}
	
	private String initDetailedDesc() {
		StringBuilder sb = new StringBuilder(detailedLabel);
		sb.append(" - ").append(type);
		
		// Primary key wins: a field that is both primary key and required shows only the
		// primary-key marker.
		if (isPrimaryKey) {
			sb.append(ResManager.loadKDString(" - 主键", "PropertyModel_0", "isc-iscb-platform-core", new Object[0]));
		} else if (required) {
			sb.append(ResManager.loadKDString(" - 必填", "PropertyModel_1", "isc-iscb-platform-core", new Object[0]));
		}
		
		return sb.toString();
	}

	public String getFullname() {
		return this.fullname;
	}

	public String getType() {
		return this.type;
	}

	public String getMetaType() {
		return this.metaType;
	}

	public boolean isAttachmentField() {
		return "bd_attachment".equals(this.schema)
				|| "bos_attachment".equals(this.schema);
	}

	public boolean isEntry() {
		return this.isEntry;
	}

	public String getSchema() {
		return this.schema;
	}

	public boolean isPrimaryKey() {
		return this.isPrimaryKey;
	}

	public String getName() {
		return this.name;
	}

	public String getLabel() {
		return this.label;
	}

	public long getMetaId() {
		return this.metaId;
	}

	public boolean isRef() {
		return this.isRef;
	}

	public String getDetailedLabel() {
		return detailedLabel;
	}

	public Map<String, PropertyModel> getChildProps() {
		// Callers get a read-only view; only this class fills the map.
		return Collections.unmodifiableMap(childProps);
	}
}
