/*
 * Wraps one cached config record of entity type isc_metadata_schema and offers static lookups by
 * id, full name or number within one or several data sources, returning either the record or the
 * wrapper. All lookups go through CacheableObjectManager, which the static block supplies with a
 * factory for this class. The field map is built on the first per-field query from the record's
 * prop_entryentity rows and kept in items. The single primary key is resolved in that same pass.
 */
package kd.isc.iscb.platform.core.cache.data;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.cache.data.type.Field;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class MetaDataSchema implements ObjectSizeIgnored {
	private DynamicObject cfg;
	private Map<String, Field> items;
	private Field primaryKey;

	static {
		// The static block runs at class initialisation, so the factory is registered before any
		// static lookup below reaches the manager.
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<MetaDataSchema>() {
			@Override
			public String entityType() {
				return "isc_metadata_schema";
			}

			@Override
			public MetaDataSchema create(DynamicObject cfg) {
				return new MetaDataSchema(cfg);
			}

			@Override
			public Class<MetaDataSchema> target() {
				return MetaDataSchema.class;
			}
		});
	}

	private MetaDataSchema(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public DynamicObject getConfig() {
		return cfg;
	}

	public static DynamicObject get(long id) {
		return CacheableObjectManager.get(MetaDataSchema.class, id).cfg;
	}

	public static MetaDataSchema getSchema(long id) {
		return CacheableObjectManager.get(MetaDataSchema.class, id);
	}

	/**
	 * Matches full_name exactly in one data source. Given types, the record's type must be one of
	 * them; an empty varargs adds no type condition.
	 */
	public static DynamicObject get(long dataSourceId, String fullname, String... types) {
		QFilter filter = new QFilter("full_name", "=", fullname).and(new QFilter("group", "=", dataSourceId));
		if (types.length > 0) {
			filter = filter.and(new QFilter("type", "in", Arrays.asList(types)));
		}
		return getByFilter(filter);
	}

	public static DynamicObject getOne(List<Long> dataSourceIds, String fullname, String... types) {
		QFilter filter = new QFilter("full_name", "=", fullname).and(new QFilter("group", "in", dataSourceIds));
		if (types.length > 0) {
			filter = filter.and(new QFilter("type", "in", Arrays.asList(types)));
		}

		return getOneByFilter(filter);
	}

	public static DynamicObject getOneByNumber(List<Long> dataSourceIds, String number, String... types) {
		QFilter filter = new QFilter("number", "=", number).and(new QFilter("group", "in", dataSourceIds));
		if (types.length > 0) {
			filter = filter.and(new QFilter("type", "in", Arrays.asList(types)));
		}

		return getOneByFilter(filter);
	}

	public static DynamicObject getByNumber(long dataSourceId, String number, String... types) {
		QFilter filter = new QFilter("number", "=", number).and(new QFilter("group", "=", dataSourceId));
		if (types.length > 0) {
			filter = filter.and(new QFilter("type", "in", Arrays.asList(types)));
		}
		return getByFilter(filter);
	}

	/**
	 * Returns the matching schema's record, or null when none matches.
	 */
	public static DynamicObject getByFilter(QFilter filter) {
		MetaDataSchema schema = CacheableObjectManager.getByFilter(MetaDataSchema.class, filter);
		return schema == null ? null : schema.cfg;
	}

	public static DynamicObject getOneByFilter(QFilter filter) {
		MetaDataSchema schema = CacheableObjectManager.findOne(MetaDataSchema.class, filter);
		return schema == null ? null : schema.cfg;
	}

	public static MetaDataSchema getOneSchemaByFilter(QFilter filter) {
		return CacheableObjectManager.findOne(MetaDataSchema.class, filter);
	}

	/**
	 * For an unknown field name this returns null, getIsEncrypt returns false and getDataSchema
	 * returns an empty string.
	 */
	public DataType getDataType(String field) {
		Map<String, Field> items = this.getFields();
		Field f = items.get(field);

		return f == null ? null : f.getDataType();
	}

	public boolean getIsEncrypt(String field) {
		Map<String, Field> items = this.getFields();
		Field f = items.get(field);

		return f == null ? false : f.isEncrypt();
	}

	public String getDataSchema(String field) {

		Map<String, Field> items = this.getFields();
		Field f = items.get(field);

		return f == null ? "" : f.getDataSchema();
	}

	public Field getField(String field) {
		return this.getFields().get(field);
	}

	/**
	 * Only the first call builds the map; later calls reuse the one initDataTypes stored.
	 */
	private Map<String, Field> getFields() {
		Map<String, Field> items = this.items;
		if (items == null) {
			items = initDataTypes();
		}

		return items;
	}

	/**
	 * Keys each row's Field by name, in row order. A repeated name keeps its first position, but
	 * the later Field replaces the earlier. primaryKey is set only when exactly one field is
	 * marked as key: a second marked field sets hasMultiPK, leaving null, as does having none.
	 */
	private Map<String, Field> initDataTypes() {

		DynamicObject cfg = this.cfg;
		DynamicObjectCollection c = cfg.getDynamicObjectCollection("prop_entryentity");

		Map<String, Field> items = new LinkedHashMap<String, Field>(c.size());
		Field pk = null;
		boolean hasMultiPK = false;
		for (DynamicObject item : c) {
			Field field = new Field(item, cfg);
			items.put(field.getName(), field);
			if (field.isPrimaryKey()) {
				if (pk == null) {
					pk = field;
				} else {
					hasMultiPK = true;
				}
			}
		}
		this.items = items;
		this.primaryKey = hasMultiPK ? null : pk;
		return items;
	}

	/**
	 * Falls back to DataTypes.UNKNOWN when there is not exactly one key field.
	 */
	public DataType getPrimaryKeyDataType() {
		Field pk = getPrimaryKey();
		if (pk != null) {
			return pk.getDataType();
		}

		return DataTypes.UNKNOWN;
	}

	public Field getPrimaryKey() {
		Field pk = primaryKey;
		if (pk == null) {
			pk = findPrimaryKey();
		}
		return pk;
	}

	/**
	 * getFields runs initDataTypes if needed, which sets primaryKey. Once the map exists, the null
	 * of a key-less or multi-key schema comes back without rebuilding.
	 */
	private Field findPrimaryKey() {
		this.getFields();
		return primaryKey;
	}
}
