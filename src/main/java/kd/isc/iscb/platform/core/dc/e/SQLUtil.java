/*
 * Works out which fields a data copy schema reads from its source and writes to its target, and
 * turns them into a comma-separated field list for an entity query. prepareRequires and
 * prepareTargetFields read the schema's mapping rows into sorted maps in which a plain field maps
 * to 1 and a dotted path such as "entry.material.number" becomes nested maps built by
 * addEntryProperty. toPlainRequires checks such a map against entity metadata through
 * filterRequires, which fills a second map through property setters, and then flattens that map
 * recursively with innerPlainRequires. getSelectedFields and checkRelations serve table sources:
 * they gather bound column names for one alias and raise an error when a relation yields none.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.platform.core.util.PropSetterFactory;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class SQLUtil {

	private static final String FIXED_VALUE = "fixed_value";
	private static final String MAPPING_TAR_COLUMN = "mapping_tar_column";
	private static final String ENTITY_ISC_METADATA_SCHEMA = "isc_metadata_schema";
	private static final String FILTER_COLUMN = "filter_column";
	private static final String FILTER_ENTRIES = "filter_entries";
	private static final String MAPPING_SRC_COLUMN = "mapping_src_column";
	private static final String MAPPING_ENTRIES = "mapping_entries";

	/**
	 * Source columns and filter columns are merged into one TreeMap, so keys come out sorted. A
	 * plain name goes in with putIfAbsent, so it never replaces a nested map that an earlier
	 * dotted path built under the same name. For example, "a.b" followed by "a" leaves {a:{b:1}}.
	 * Relation adjustments run only when the source schema's type is "ENTITY".
	 */
	public static Map<String, Object> prepareRequires(DynamicObject dataCopySchema) {
		Map<String, Object> requires = new TreeMap<String, Object>();
		for (DynamicObject obj : dataCopySchema.getDynamicObjectCollection(MAPPING_ENTRIES)) {
			String src = D.s(obj.get(MAPPING_SRC_COLUMN));
			if (src == null) {
				continue;
			}
			if (src.indexOf('.') < 0) {
				requires.putIfAbsent(src, 1);
			} else {
				String[] path = src.split("\\.");
				addEntryProperty(requires, path);
			}
		}

		for (DynamicObject obj : dataCopySchema.getDynamicObjectCollection(FILTER_ENTRIES)) {
			String filter_column = D.s(obj.get(FILTER_COLUMN));
			if (filter_column == null) {
				continue;
			}
			requires.putIfAbsent(filter_column, 1);
		}
		long sourceObjectId = dataCopySchema.getLong("source_schema_id");
		DynamicObject srcObject = MetaDataSchema.get(sourceObjectId);
		if (srcObject.getString("type").equals("ENTITY")) {
			handleEntityRequires(dataCopySchema, requires);
		}

		// 处理是否支持文件复制
		if (dataCopySchema.getBoolean("supports_file_copy")) {
			// The file-copy flag uses a "$" key and Boolean.TRUE instead of 1, which keeps it
			// apart from real field names.
			requires.put("$supports_file_copy", Boolean.TRUE);
		}

		return requires;
	}

	/**
	 * A row counts only if it has a target column plus either a source column or a fixed value.
	 * Plain names use put, so "a.b" followed by "a" ends as {a:1}, and "a" followed by "a.b" ends
	 * as {a:{b:1}}.
	 */
	public static Map<String, Object> prepareTargetFields(DynamicObject dataCopySchema) {
		Map<String, Object> target = new TreeMap<String, Object>();
		for (DynamicObject obj : dataCopySchema.getDynamicObjectCollection(MAPPING_ENTRIES)) {
			String tar = D.s(obj.get(MAPPING_TAR_COLUMN));
			String src = D.s(obj.get(MAPPING_SRC_COLUMN));
			String fixedValue = D.s(obj.get(FIXED_VALUE));
			if (tar == null || (src == null && fixedValue == null)) {// fields mapping
				continue;
			}
			if (tar.indexOf('.') < 0) {
				target.put(tar, 1);
			} else {
				String[] path = tar.split("\\.");
				addEntryProperty(target, path);
			}
		}

		return target;
	}

	/**
	 * Only relation rows whose master table is non-zero and equals the schema's own source are
	 * used. For each such row the master reference field is required and the alias key, together
	 * with any nested paths under it, is dropped. An empty alias raises an error that names the
	 * row, counting from 1.
	 */
	private static void handleEntityRequires(DynamicObject dataCopySchema, Map<String, Object> requires) {
		// 主表关联的关系映射：取关联字段，去掉关系别名
		DynamicObjectCollection mappings = dataCopySchema.getDynamicObjectCollection("relation_mapping");
		for (int i = 0; i < mappings.size(); i++) {
			DynamicObject mapping = (DynamicObject) mappings.get(i);
			long masterTable = mapping.getLong("master_table_id");
			if (masterTable == 0) {
				continue;
			}
			if (masterTable != dataCopySchema.getLong("source_schema_id")) {
				continue;
			}
			if (StringUtil.isEmpty(mapping.getString("relation_alias"))) {
				throw new IllegalArgumentException(String.format(ResManager.loadKDString("关系映射分录中的第%s行未设置关系别名，请检查方案配置!", "SQLUtil_12", "isc-iscb-platform-core", new Object[0]),i + 1));
			}
			requires.put(mapping.getString("master_ref_field"), 1);
			requires.remove(mapping.getString("relation_alias"));
		}
	}

	/**
	 * Walks every path element except the last and replaces any missing or non-map value with a
	 * new HashMap, so a leaf 1 that was set earlier becomes a map. It then sets the last element
	 * to 1 and returns the innermost map. For example, ["e","m","number"] gives {e:{m:{number:1}}}
	 * and returns the map under m. A one-element path just sets requires[name]=1.
	 */
	public static Map<String, Object> addEntryProperty(Map<String, Object> requires, String[] path) {
		Map<String, Object> entry = requires;
		for (int i = 0, j = path.length - 1; i < j; i++) {
			String name = path[i];
			Object tmp = entry.get(name);
			if (!(tmp instanceof Map)) {
				tmp = new HashMap<String, Object>();
				entry.put(name, tmp);
			}
			entry = (Map<String, Object>) tmp;
		}
		entry.put(path[path.length - 1], 1);
		return entry;
	}

	/**
	 * Get the source field set
	 */
	public static Set<String> getSelectedFields(Schema table, String alias, DataCopyProvider param) {
		// Collects column bindings, not field names. Only sources of the form alias.field are
		// resolved. With alias "t1", "t1.code" adds the binding of code, "t1.x.y" is skipped as a
		// deeper path, and "t2.code" is skipped as another alias. A one-level field that the table
		// lacks raises an error.
		Set<String> fieldSet = new HashSet<String>();
		// Add primary key fields first
		String pk = table.getPrimaryKeyName();
		if (pk != null) {
			fieldSet.add(table.getField(pk).getBinding());
		}
		DynamicObjectCollection mappings = param.getSchema().getDynamicObjectCollection(MAPPING_ENTRIES);
		for (DynamicObject mapping : mappings) {
			String src = D.s(mapping.get(MAPPING_SRC_COLUMN));
			if (src == null) {
				continue;
			}
			if (!src.startsWith(alias + ".")) {
				continue;
			}
			String field = src.substring(src.indexOf('.') + 1);
			if (!field.contains(".")) {// Filtering to the main table
				Column c = table.findField(field);
				if (c != null) {
					fieldSet.add(c.getBinding());
				} else {
					throw new IscBizException(String.format(ResManager.loadKDString("字段（%s）不存在！", "GeneralSchema_2", "isc-iscb-util", new Object[0]), src));
				}
			}
		}
		return fieldSet;
	}

	/**
	 * Returns at once when the relation produced any field and otherwise always throws. The table
	 * name and number come from the last relation row whose alias and type both match. If no row
	 * matches, they stay empty strings. The message carries the source connection's remark.
	 */
	public static void checkRelations(DataCopyProvider param, Set<String> fieldSet, String aliasName, String relationType, String tips) {
		if (fieldSet.size() > 0) {
			return;
		}

		String number = "";
		String name = "";
		// 找出表相关信息
		DynamicObjectCollection relations = param.getSchema().getDynamicObjectCollection("relation_mapping");
		for (DynamicObject relation : relations) {
			String alias = D.s(relation.get("relation_alias"));
			String relation_type = relation.getString("relation_type");
			if (alias == null || !alias.equals(aliasName)) {
				continue;
			}
			if (!relationType.equals(relation_type)) {
				continue;
			}
			DynamicObject data_table = relation.getDynamicObject("data_table");
			if (data_table != null) {
				number = data_table.getString("number");
				name = data_table.getString("name");
			}
		}

		// 源连接配置
		DynamicObject cfg = param.getSourceConnection().getConfig();
		// 生成数据库连接备注
		String remark = ConnectionWrapper.generateDbLinkRemark(cfg);

		// 合成消息错误
		String errorMsg = ConnectionWrapper.compositeNewMessage(String.format(
				ResManager.loadKDString("%1$s表 %2$s（%3$s）取数失败，请排查是否存在以下问题: 集成方案“源对象字段”中未配置%4$s表取值字段，且%5$s表主键为空。", "SQLUtil_13", "isc-iscb-platform-core", new Object[0]),
				tips, name, number, tips, tips) + "\n"
				+ String.format(ResManager.loadKDString("注：如果不需要这个%1$s表，请从“高级设置->关系映射”分录中删除：%2$s。", "SQLUtil_14",
                         "isc-iscb-platform-core", new Object[0]), tips, name),
				remark);

		throw new IscBizException(errorMsg);

	}

	/**
	 * Only keys that filterRequires accepts reach the flattening step. The joined order follows a
	 * HashSet and is not fixed.
	 */
	public static String toPlainRequires(String entity, String parent, Map<String, Object> requires) {
		Map<String, Object> dbRequires = new HashMap<String, Object>();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		filterRequires(entityType, dbRequires, requires);
		Set<?> set = innerPlainRequires(entityType, parent, dbRequires);
		return StringUtil.join(set, ",");
	}

	/**
	 * Keys with no matching property are skipped. So are properties that have neither a non-empty
	 * alias nor an entry row type with an alias. Each remaining key is handed to its property's
	 * setter, which writes into dbRequires. Any failure is rethrown with the field name attached.
	 */
	public static void filterRequires(IDataEntityType type, Map<String, Object> dbRequires, Map<String, Object> requires) {
		DataEntityPropertyCollection properties = type.getProperties();
		for (String name : requires.keySet()) {
			IDataEntityProperty property = (IDataEntityProperty) properties.get(name);
			// 跳过无效字段
			if (property == null) {
				continue;
			}
			// 仅处理数据库字段和单据体
			if (!isEntryProp(property) && !(D.s(property.getAlias()) != null)) {
				continue;
			}
			try {
				Setter setter = PropSetterFactory.createSetter(property);
				setter.setRequiresMap(name, dbRequires, requires);
			} catch (Exception e) {
				String text = String.format(ResManager.loadKDString("字段“%1$s”的取数设置不符合要求，原因：%2$s", "SQLUtil_15", "isc-iscb-platform-core",
						new Object[0]), name, StringUtil.getCascadeMessage(e));
				throw new IscBizException(text, e);
			}
		}
	}

	private static boolean isEntryProp(IDataEntityProperty property) {
		return (property instanceof EntryProp)
				&& D.s(((EntryProp) property).getDynamicCollectionItemPropertyType().getAlias()) != null;
	}

	/**
	 * Recursive flattening into dotted paths. A leaf value gives its full path. A map value gets
	 * an "id" key added in place, which changes the caller's map, and then recurses into the child
	 * type. That type is the entry row type, the base data type, the referenced bill type, or the
	 * same type for anything else. For example, {material:{number:1}} with material as base data
	 * gives "material.number" and "material.id".
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Set<String> innerPlainRequires(DynamicObjectType entityType, String parent, Map<String, Object> requires) {
		Set<String> set = new HashSet<String>();
		for (Map.Entry<String, Object> entry : requires.entrySet()) {
			String field = entry.getKey(), fullField = parent == null ? field : parent + "." + field;
			Object value = entry.getValue();
			DynamicProperty property = entityType.getProperty(field);
			if (property == null) {
				continue;
			}
			if (property instanceof MulBasedataProp) {
				// 多选基础资料支持取ID，名称，编码属性，不支持取子单据体的属性
				setMulBaseDataRequires(property, set, fullField, value);
				continue;
			}
			if (property instanceof FlexProp) {
				// 辅助属性字段需要在创建query中设置
				continue;
			}
			// Multilingual text is added as one field even when nested keys were requested under
			// it.
			if (!(value instanceof Map) || (property instanceof MuliLangTextProp)) {
				set.add(fullField);
				continue;
			}
			Map childRequires = (Map) value;
			// 引用对象始终带上其主键
			childRequires.put("id", 1);
			DynamicObjectType type = null;
			if (property instanceof EntryProp) {
				type = ((EntryProp) property).getDynamicCollectionItemPropertyType();
			} else if (property instanceof BasedataProp) {
				String name = ((BasedataProp) property).getDynamicComplexPropertyType().getName();
				type = MetadataServiceHelper.getDataEntityType(name);
			} else if (property instanceof RefBillProp) {
				String name = ((RefBillProp) property).getBillEntityId();
				type = MetadataServiceHelper.getDataEntityType(name);
			} else {
				type = entityType;
			}
			set.addAll(innerPlainRequires(type, fullField, childRequires));
		}
		return set;
	}

	/**
	 * A nested map under a multi-select field is rejected. Otherwise two fixed sub-columns are
	 * added, with a different pair for attachment properties.
	 */
	private static void setMulBaseDataRequires(DynamicProperty property, Set<String> set, String fullField,
			Object value) {
		if (value instanceof Map) {
			throw new IscBizException(String.format(ResManager.loadKDString("多选基础资料字段%s不支持取引用属性，请调整方案配置。", "SQLUtil_16", "isc-iscb-platform-core", new Object[0]), property.getName()));
		}
		if (property instanceof AttachmentProp) {
			set.add(fullField + ".fpkid");
			set.add(fullField + "." + "fbasedataid");
		} else {
			set.add(fullField + ".pkid");
			set.add(fullField + ".fbasedataid.id");
		}
	}

}
