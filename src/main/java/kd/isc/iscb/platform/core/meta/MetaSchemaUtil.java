/*
 * Synchronizes metadata from an external data source connection into isc_metadata_schema records,
 * and calls services described by those records. Bulk sync runs in two passes. The first creates
 * or reuses a placeholder row per remote meta under an id hashed from type, name and data source.
 * The second fetches each uninitialized row's details through the connection and writes them via
 * generateSchema. Single-row resync, the virtual attachment entity and attachment property lookup
 * reuse the same hash id and generateSchema path. Each method here that opens a connection wraps
 * it in pushResLicense and popResLicense, with the pop in a finally block.
 */
package kd.isc.iscb.platform.core.meta;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.e.ServiceUtil;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.ConnectionUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

public class MetaSchemaUtil {

	/**
	 * Route name passed to DBRoute.of for the direct SQL queries in getIERPFilePropInfo and
	 * getTargetType.
	 */
	private static final String DB_ROUTER_ISCB = "ISCB";

	/**
	 * Read as the data source id of a metadata row in syncMetaSchema and getAttachmentPropInfo.
	 */
	private static final String FIELD_GROUP_ID = "group_id";

	private static final String SYSTEM_IERP = "ierp";
	private static final String SYSTEM_SELF = "self";
	private static final String SYSTEM_EAS = "eas";

	private static final String FIELD_TITLE = "title";
	private static final String ENTRIES_EVENTS = "events";
	private static final String ENTRIES_ACTIONS = "actions";
	private static final String DATA_TYPE_STRING = "string";
	/**
	 * Full name of the virtual attachment entity built by createVirtualFileListMeta; the key
	 * returned by getEASFilePropInfo starts with the same text.
	 */
	private static final String SPECIAL_BIZ_ENTITY_$FILE_LIST = "$file_list";

	private static final String FIELD_DATA_SCHEMA = "data_schema";
	private static final String FIELD_DATA_TYPE = "data_type";
	private static final String FIELD_PROP_LABEL = "prop_label";
	private static final String FIELD_PROP_NAME = "prop_name";
	private static final String ENTRIES_PROPERTIES = "properties";
	private static final String FIELD_ENABLE = "enable";
	private static final String RESULT_JST = "result_jst";
	private static final String RESULT_JST_TAG = "result_jst_tag";
	private static final String FIELD_REMARK = "remark";
	private static final String FIELD_MODIFYTIME = "modifytime";

	private static final String TYPE_QUERY = "QUERY";
	private static final String TYPE_STRUCT = "STRUCT";
	private static final String TYPE_VIEW = "VIEW";
	private static final String TYPE_SERVICE = "SERVICE";
	private static final String TYPE_ENUM = "ENUM";
	private static final String TYPE_ENTITY = "ENTITY";
	private static final String TYPE_TABLE = "TABLE";
	private static final String TYPE_EVT_RSC = "EVT_RSC";

	private static final String FIELD_MODIFIER = "modifier";
	private static final String FIELD_CREATETIME = "createtime";
	private static final String FIELD_CREATOR = "creator";
	private static final String FIELD_TABLE_NAME = "table_name";
	private static final String FIELD_NUMBER = "number";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_STATUS = "status";
	private static final String FIELD_GROUP = "group";
	private static final String FIELD_TYPE = "type";
	private static final String FIELD_FULL_NAME = "full_name";

	private static final String FIELD_ERROR_STACK_TAG = "error_stack_tag";
	private static final String FIELD_ERROR_STACK = "error_stack";
	private static final String FIELD_STATE = "state";
	private static final String FIELD_IS_INIT = "is_init";

	private static final String ENTITY_ISC_METADATA_SCHEMA = "isc_metadata_schema";
	private static final String FIELD_ID = "id";
	private static final String FIELD_DBLINK = "dblink";
	private static final String ENTITY_ISC_DATA_SOURCE = "isc_data_source";

	/**
	 * Loads the data source, opens one connection and runs two passes over the remote meta list.
	 * Every basic row is created or found before any detail is fetched, so the job total and
	 * basics counter are complete before detail work starts. Cancellation is checked before each
	 * item in both passes.
	 */
	public static void syncMetaList(SyncMetaJob job) {
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(job.getDataSource(), ENTITY_ISC_DATA_SOURCE);

		ConnectionWrapper cn = null;
		// The flag is pushed before the try so the pop in finally always has a matching push.
		ConnectionManager.pushResLicense(true);
		try {
			ConnectionManager.checkConnection(dataSource);

			DynamicObject dbLink = (DynamicObject) dataSource.get(FIELD_DBLINK);
			cn = ConnectionManager.getConnection(dbLink.getLong(FIELD_ID));
			Map<String, MetaType> metas = ConnectionManager.getMetaList(cn);
			job.setTotal(metas.size());

			// Ids are kept in map iteration order so the detail pass visits exactly the rows the
			// basic pass created or found.
			List<Object> ids = new ArrayList<Object>(metas.size());
			for (Map.Entry<String, MetaType> e : metas.entrySet()) {
				SignalManager.checkCancelSignal();
				Object id = syncMetaBasic(dataSource, e);
				ids.add(id);
				job.incBasics();
			}

			for (Object id : ids) {
				SignalManager.checkCancelSignal();
				syncMetaDetail(dataSource, cn, id, job);
			}

		} finally {
			// Runs even when cancellation or an error aborts a pass; cn may still be null here if
			// the connection was never opened.
			ConnectionManager.clearTableCache();
			ConnectionManager.popResLicense();
			ConnectorUtil.close(cn);
		}
	}

	/**
	 * Reloads the row by id and fetches details only when is_init is null or false; rows already
	 * initialized count as successes without touching the connection. A failure is counted and
	 * recorded on the row instead of being thrown, so one bad meta does not stop the rest of the
	 * pass.
	 */
	private static void syncMetaDetail(DynamicObject dataSource, ConnectionWrapper cn, Object id, SyncMetaJob job) {
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_METADATA_SCHEMA);
		if (meta.get(FIELD_IS_INIT) == null || !meta.getBoolean(FIELD_IS_INIT)) {
			try {
				syncMetaInfo(dataSource, cn, meta);
				job.incSuccess();
			} catch (Throwable error) {
				job.incFailed();
				saveErrorStack(meta, error);
			}
		} else {
			job.incSuccess();
		}
	}

	/**
	 * Marks the row failed with state F and saves it immediately: error_stack gets the text cut to
	 * 200 characters, while error_stack_tag keeps the full text.
	 */
	private static void saveErrorStack(DynamicObject object, Throwable error) {
		String message = StringUtil.toString(error);
		object.set(FIELD_STATE, "F");
		object.set(FIELD_ERROR_STACK, StringUtil.trim(message, 200));
		object.set(FIELD_ERROR_STACK_TAG, message);
		SaveServiceHelper.save(new DynamicObject[] { object });
	}

	/**
	 * 返回id
	 */
	public static Object syncMetaBasic(DynamicObject dataSource, Map.Entry<String, MetaType> e) {
		// Dispatches on the meta type. TABLE gets table-specific naming, six other types share
		// syncCommonBasic, and anything else, STRUCT included, leaves the switch and reaches the
		// UnsupportedOperationException. Returns the row id whether the row is new or existing.
		MetaType type = e.getValue();
		String name = e.getKey();
		switch (type) {
		case TABLE:
			return syncTableBasic(dataSource, name);
		case ENTITY:
		case ENUM:
		case SERVICE:
		case VIEW:
		case QUERY:
		case EVT_RSC:
			return syncCommonBasic(dataSource, type, name);
		default:
		}
		throw new UnsupportedOperationException(name + ":" + type);
	}

	/**
	 * Looks up by hash id and creates a row only when none exists. A new row gets the hash id,
	 * full name, type name and data source, with is_init false and state W, so the detail pass
	 * fills it later. Existing rows are returned untouched, so repeated syncs neither duplicate
	 * nor reset them.
	 */
	private static Object syncCommonBasic(DynamicObject dataSource, MetaType metaType, String fullName) {
		DynamicObject existObj = getExistMeta(metaType, dataSource, fullName);
		if (existObj == null) {
			DynamicObject newObject = BusinessDataServiceHelper
					.newDynamicObject(ENTITY_ISC_METADATA_SCHEMA);
			Long id = getHashId(metaType, D.l(dataSource.getPkValue()), fullName);
			newObject.set(FIELD_ID, id);
			newObject.set(FIELD_FULL_NAME, fullName);

			newObject.set(FIELD_TYPE, metaType.name());
			newObject.set(FIELD_GROUP, dataSource);
			newObject.set(FIELD_IS_INIT, Boolean.FALSE);
			newObject.set(FIELD_STATUS, "A");
			newObject.set(FIELD_STATE, "W");
			setCreateInfo(newObject);

			SaveServiceHelper.save(new DynamicObject[] { newObject });

			return id;
		} else {
			return existObj.get(FIELD_ID);
		}
	}

	/**
	 * Same flow as syncCommonBasic but with table naming: the hash id and full_name use the
	 * lower-cased name, number and display name use the upper-cased one, and table_name keeps the
	 * name as given. For "T_User": full_name "t_user", number "T_USER", table_name "T_User".
	 */
	private static Object syncTableBasic(DynamicObject dataSource, String table_name) {

		DynamicObject existObj = getExistMeta(MetaType.TABLE, dataSource, table_name.toLowerCase());
		if (existObj == null) {
			DynamicObject newObject = BusinessDataServiceHelper
					.newDynamicObject(ENTITY_ISC_METADATA_SCHEMA);
			Long id = getHashId(MetaType.TABLE, D.l(dataSource.getPkValue()), table_name.toLowerCase());
			newObject.set(FIELD_ID, id);
			newObject.set(FIELD_NAME, new LocaleString(table_name.toUpperCase()));
			newObject.set(FIELD_NUMBER, table_name.toUpperCase());
			newObject.set(FIELD_TABLE_NAME, table_name);
			newObject.set(FIELD_FULL_NAME, table_name.toLowerCase());
			newObject.set(FIELD_TYPE, TYPE_TABLE);
			newObject.set(FIELD_GROUP, dataSource);
			newObject.set(FIELD_IS_INIT, Boolean.FALSE);
			newObject.set(FIELD_STATUS, "A");
			newObject.set(FIELD_STATE, "W");
			setCreateInfo(newObject);

			SaveServiceHelper.save(new DynamicObject[] { newObject });

			return id;
		} else {
			return existObj.get(FIELD_ID);
		}
	}

	/**
	 * Deterministic id: hashes the UTF-8 bytes of the type's string form, the name and the data
	 * source id joined by CRLF, then takes the absolute value. The same triple always yields the
	 * same id, which getExistMeta relies on. The name is hashed case-sensitively, so table names
	 * are lower-cased before they reach here.
	 */
	public static Long getHashId(MetaType type, long dataSourceId, String name) {
		return Math.abs(Hash.mur64((type + "\r\n" + name + "\r\n" + dataSourceId).getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Stamps the current request user as creator and the current local time as createtime; called
	 * only on newly created rows.
	 */
	public static void setCreateInfo(DynamicObject o) {
		o.set(FIELD_CREATOR, RequestContext.get().getUserId());
		o.set(FIELD_CREATETIME, Timestamp.valueOf(LocalDateTime.now()));
	}

	/**
	 * Detail dispatch for the bulk pass, comparing type case-insensitively. TABLE reads
	 * table_name, ENUM reads full_name, and ENTITY, QUERY, SERVICE and EVT_RSC hand the whole row
	 * to helpers that may also create child rows. STRUCT rows are returned without saving, so they
	 * keep is_init false.
	 */
	private static void syncMetaInfo(DynamicObject dataSource, ConnectionWrapper cn, DynamicObject meta) {
		String type = meta.getString(FIELD_TYPE);
		if (type.equalsIgnoreCase(TYPE_TABLE)) {
			syncTableInfo(dataSource, cn, meta.getString(FIELD_TABLE_NAME), meta);
		} else if (type.equalsIgnoreCase(TYPE_ENTITY)) {
			syncEntityInfo(cn, dataSource, meta);
		} else if (type.equalsIgnoreCase(TYPE_ENUM)) {
			syncEnumInfo(dataSource, cn, meta.getString(FIELD_FULL_NAME), meta);
		} else if (type.equalsIgnoreCase(TYPE_QUERY)) {
			syncQueryServicInfoX(cn, dataSource, meta);
		} else if (type.equalsIgnoreCase(TYPE_SERVICE)) {
			syncServiceInfoX(cn, dataSource, meta);
		} else if (type.equalsIgnoreCase(TYPE_STRUCT)) {
			// struct直接略过
			return;
		} else if (type.equalsIgnoreCase(TYPE_EVT_RSC)) {
			syncEventSrcInfo(cn, dataSource, meta);
		} else if (type.equalsIgnoreCase(TYPE_VIEW)) {
			Map<String, Object> view_info = ViewUtil.getViewInfo(cn, meta);
			SaveServiceHelper.save(new DynamicObject[] { generateSchema(dataSource, view_info, meta) });
		} else {
			// The message names the row by full_name, falling back to table_name when full_name is
			// empty.
			throw new UnsupportedOperationException(
					(StringUtil.isEmpty(meta.getString(FIELD_FULL_NAME)) ? meta.getString(FIELD_TABLE_NAME)
							: meta.getString(FIELD_FULL_NAME)) + ":" + type);
		}
	}

	private static void syncEnumInfo(DynamicObject dataSource, ConnectionWrapper cn, String enum_name,
			DynamicObject meta) {
		Map<String, Object> enum_info = ConnectionManager.getEnum(cn, enum_name);
		SaveServiceHelper.save(new DynamicObject[] { generateSchema(dataSource, enum_info, meta) });
	}

	private static void syncTableInfo(DynamicObject dataSource, ConnectionWrapper cn, String table_name,
			DynamicObject meta) {
		// 表的fullname必须和tablename一致，而且小写
		Map<String, Object> table_info = ConnectionManager.getTableInfo(cn, table_name);
		// Overwrites full_name and name so generateSchema writes the same lower-cased full_name
		// and upper-cased number that syncTableBasic used, keeping the row consistent with its
		// hash id.
		table_info.put(FIELD_FULL_NAME, table_name.toLowerCase());
		table_info.put(FIELD_NAME, table_name.toUpperCase());
		SaveServiceHelper.save(new DynamicObject[] { generateSchema(dataSource, table_info, meta) });
	}

	/**
	 * id 是isc_metadata_schema id
	 */
	public static void syncMetaSchema(Object id) {
		// Resyncs one row: loads it and its data source, refuses a data source without a dblink,
		// and delegates over one connection. Any failure is saved on the row as state F and then
		// rethrown to the caller.
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_METADATA_SCHEMA);
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(meta.getLong(FIELD_GROUP_ID),
				ENTITY_ISC_DATA_SOURCE);
		DynamicObject dbLink = dataSource.getDynamicObject(FIELD_DBLINK);
		if (dbLink == null)
			throw new IscBizException(String.format(ResManager.loadKDString("数据源(%s)没有配置连接！",
					"MetaSchemaUtil_16", "isc-iscb-platform-core", new Object[0]), dataSource.get(FIELD_NUMBER)));

		ConnectionManager.pushResLicense(true);

		try {
			// try-with-resources closes the connection before the outer catch records the error.
			try (ConnectionWrapper cn = ConnectionManager.getConnection(dbLink.getLong(FIELD_ID))) {
				syncMetaSchema(meta, dataSource, cn);
			}
		} catch (Throwable error) {
			saveErrorStack(meta, error);
			throw error;
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/**
	 * Single-row dispatch with exact, case-sensitive type matches, unlike syncMetaInfo. TABLE
	 * saves the table info as returned, without the full_name and name overwrite of syncTableInfo,
	 * and clears the table cache afterwards. STRUCT rows are only marked state Z and saved.
	 */
	private static void syncMetaSchema(DynamicObject meta, DynamicObject dataSource, ConnectionWrapper cn) {
		if (TYPE_TABLE.equals(meta.get(FIELD_TYPE))) {
			Map<String, Object> table_info = ConnectionManager.getTableInfo(cn, meta.getString(FIELD_TABLE_NAME));
			SaveServiceHelper.save(new DynamicObject[] { generateSchema(dataSource, table_info, meta) });
			ConnectionManager.clearTableCache();
		} else if (TYPE_ENTITY.equals(meta.get(FIELD_TYPE))) {
			syncEntityInfo(cn, dataSource, meta);
		} else if (TYPE_EVT_RSC.equals(meta.get(FIELD_TYPE))) {
			syncEventSrcInfo(cn, dataSource, meta);
		} else if (TYPE_ENUM.equals(meta.get(FIELD_TYPE))) {
			Map<String, Object> enum_info = ConnectionManager.getEnum(cn, meta.getString(FIELD_FULL_NAME));
			SaveServiceHelper.save(new DynamicObject[] { generateSchema(dataSource, enum_info, meta) });
		} else if (TYPE_SERVICE.equals(meta.get(FIELD_TYPE))) {
			syncServiceInfoX(cn, dataSource, meta);
		} else if (TYPE_VIEW.equals(meta.get(FIELD_TYPE))) {
			Map<String, Object> view_info = ViewUtil.getViewInfo(cn, meta);
			SaveServiceHelper.save(new DynamicObject[] { generateSchema(dataSource, view_info, meta) });
		} else if (TYPE_STRUCT.equals(meta.get(FIELD_TYPE))) {
			meta.set(FIELD_STATE, "Z");
			SaveServiceHelper.save(new DynamicObject[] { meta });
		} else if (TYPE_QUERY.equals(meta.get(FIELD_TYPE))) {
			syncQueryServicInfoX(cn, dataSource, meta);
		} else {
			throw new UnsupportedOperationException(meta.getString(FIELD_TYPE));
		}
	}

	// 同步事件源
	public static void syncEventSrcInfo(ConnectionWrapper cn, DynamicObject dataSource, DynamicObject meta) {
		// Fetches the description list for the row's full_name; saveSubEntityList splits it
		// between this row and any child rows.
		List<Map<String, Object>> entityInfoList = ConnectionManager.getEventSrc(cn, meta.getString(FIELD_FULL_NAME));
		saveSubEntityList(dataSource, meta, entityInfoList);
	}

	public static void syncEntityInfo(ConnectionWrapper cn, DynamicObject dataSource, DynamicObject meta) {
		// Same flow as syncEventSrcInfo, using the entity descriptions from the connection.
		List<Map<String, Object>> entityInfoList = ConnectionManager.getEntity(cn, meta.getString(FIELD_FULL_NAME));
		saveSubEntityList(dataSource, meta, entityInfoList);
	}

	public static void syncServiceInfoX(ConnectionWrapper cn, DynamicObject dataSource, DynamicObject meta) {
		// Service entries keep whatever type the connection reported, so child ENTITY, ENUM or
		// STRUCT entries get rows of their own.
		List<Map<String, Object>> serviceInfoList = ConnectionManager.getServiceX(cn,
				meta.getString(FIELD_FULL_NAME));
		saveSubEntityList(dataSource, meta, serviceInfoList);
	}

	public static void syncQueryServicInfoX(ConnectionWrapper cn, DynamicObject dataSource, DynamicObject meta) {
		// Same fetch as syncServiceInfoX, but every entry is retyped QUERY before saving. Child
		// entries then match none of the ENTITY, ENUM or STRUCT branches in saveSubEntityList, so
		// only the entry whose full_name equals the row's is written.
		List<Map<String, Object>> serviceInfoList = ConnectionManager.getServiceX(cn,
				meta.getString(FIELD_FULL_NAME));

		// 强制指定为query类型
		for (Map<String, Object> svc_info : serviceInfoList) {
			svc_info.put(FIELD_TYPE, TYPE_QUERY);
		}
		saveSubEntityList(dataSource, meta, serviceInfoList);
	}

	/**
	 * 保存子实体
	 */
	private static void saveSubEntityList(DynamicObject dataSource, DynamicObject meta,
			List<Map<String, Object>> entityInfoList) {
		// Each description goes to the row named by its full_name. The one matching meta is
		// written onto meta itself. ENTITY, ENUM and STRUCT descriptions get their own row,
		// created or reused through syncCommonBasic under the same data source. Other types with a
		// different full_name are skipped. Each save is separate, so a failure midway leaves
		// earlier rows saved.
		for (Map<String, Object> info : entityInfoList) {
			String full_name = (String) info.get(FIELD_FULL_NAME);
			if (meta.getString(FIELD_FULL_NAME).equals(full_name)) { // 主数据直接处理
				SaveServiceHelper.save(new DynamicObject[] { generateSchema(dataSource, info, meta) });
				continue;
			} else if (info.get(FIELD_TYPE).equals(TYPE_ENTITY)) { // 处理子数据
				// The row is reloaded in full because syncCommonBasic returns only its id.
				Object hashId = syncCommonBasic(dataSource, MetaType.ENTITY, full_name);
				DynamicObject tempMeta = BusinessDataServiceHelper.loadSingle(hashId, ENTITY_ISC_METADATA_SCHEMA);
				SaveServiceHelper.save(new DynamicObject[] { generateSchema(dataSource, info, tempMeta) });
			} else if (info.get(FIELD_TYPE).equals(TYPE_ENUM)) {
				Object hashId = syncCommonBasic(dataSource, MetaType.ENUM, full_name);
				DynamicObject tempMeta = BusinessDataServiceHelper.loadSingle(hashId, ENTITY_ISC_METADATA_SCHEMA);
				SaveServiceHelper.save(new DynamicObject[] { generateSchema(dataSource, info, tempMeta) });
			} else if (info.get(FIELD_TYPE).equals(TYPE_STRUCT)) {
				Object hashId = syncCommonBasic(dataSource, MetaType.STRUCT, full_name);
				DynamicObject tempMeta = BusinessDataServiceHelper.loadSingle(hashId, ENTITY_ISC_METADATA_SCHEMA);
				SaveServiceHelper.save(new DynamicObject[] { generateSchema(dataSource, info, tempMeta) });
			}
		}
	}

	public static DynamicObject getExistMeta(MetaType type, DynamicObject dataSource, String full_name) {
		// Returns a row holding only the id field, or null when no row has the hash id of this
		// type, data source and name. Callers that need other fields reload the row by that id.
		Object id = getHashId(type, D.l(dataSource.getPkValue()), full_name);

		QFilter qFilter = new QFilter(FIELD_ID, "=", id);
		DynamicObject metaType = QueryServiceHelper.queryOne(ENTITY_ISC_METADATA_SCHEMA, FIELD_ID,
				new QFilter[] { qFilter });
		return metaType;
	}

	/**
	 * Writes a description map onto the given row without saving it; callers save. Modifier and
	 * modifytime are always stamped, number comes from the map's name, and full_name and
	 * table_name are overwritten even when the map lacks them. title, remark, result_jst and
	 * result_jst_tag are written only when present, so earlier values survive a missing entry.
	 */
	private static DynamicObject generateSchema(DynamicObject dataSource, Map<String, Object> meta_info,
			DynamicObject object) {

		object.set(FIELD_MODIFIER, RequestContext.get().getUserId());
		object.set(FIELD_MODIFYTIME, Timestamp.valueOf(LocalDateTime.now()));

		object.set(FIELD_TYPE, getType(meta_info, object));
		object.set(FIELD_NUMBER, meta_info.get(FIELD_NAME));
		// The display name is the title cut to 50 characters.
		if (meta_info.get(FIELD_TITLE) != null)
			object.set(FIELD_NAME, new LocaleString(StringUtil.trim(meta_info.get(FIELD_TITLE), 50)));
		object.set(FIELD_GROUP, dataSource);
		object.set(FIELD_FULL_NAME, meta_info.get(FIELD_FULL_NAME));
		object.set("table_name", meta_info.get(FIELD_TABLE_NAME));
		// The remark is cut to 150 characters.
		if (D.s(meta_info.get(FIELD_REMARK)) != null)
			object.set(FIELD_REMARK, StringUtil.trim(D.s(meta_info.get(FIELD_REMARK)), 150));
		if (!StringUtil.isEmpty(D.s(meta_info.get(RESULT_JST)))) {
			object.set(RESULT_JST, meta_info.get(RESULT_JST));
		}
		if (!StringUtil.isEmpty(D.s(meta_info.get(RESULT_JST_TAG)))) {
			object.set(RESULT_JST_TAG, meta_info.get(RESULT_JST_TAG));
		}
		// An error_stack in the map must be a Throwable, since it is cast for the tag text. With
		// one, the row gets state F; without one, both error fields are cleared and state becomes
		// S.
		Object errorStack = meta_info.get(FIELD_ERROR_STACK);
		if (errorStack != null) {
			object.set(FIELD_ERROR_STACK, errorStack.toString());
			object.set(FIELD_ERROR_STACK_TAG, StringUtil.toString((Throwable) errorStack));
			object.set(FIELD_STATE, "F");
		} else {
			object.set(FIELD_ERROR_STACK, null);
			object.set(FIELD_ERROR_STACK_TAG, null);
			object.set(FIELD_STATE, "S");
		}

		// status A, enable 1 and is_init true are set on every write; is_init true makes later
		// bulk passes skip this row in syncMetaDetail.
		object.set(FIELD_STATUS, "A");
		object.set(FIELD_ENABLE, "1");
		object.set(FIELD_IS_INIT, Boolean.TRUE);

		// The row and map are passed to each EntrySetter constant in turn, in this fixed order.
		EntrySetter.PROPERTIES.init(object, meta_info);
		EntrySetter.CONSTS.init(object, meta_info);
		EntrySetter.FLEX.init(object, meta_info);
		EntrySetter.ACTIONS.init(object, meta_info);
		EntrySetter.EVENTS.init(object, meta_info);
		EntrySetter.PARAMS.init(object, meta_info);
		EntrySetter.RETURNS.init(object, meta_info);

		return object;
	}

	private static Object getType(Map<String, Object> meta_info, DynamicObject object) {
		// meta_info中没有type时沿用原有type
		Object type = D.s(meta_info.get(FIELD_TYPE));
		if (type == null) {
			type = object.get(FIELD_TYPE);
		}
		return type;
	}

	/**
	 * Resolves the data source by number, failing through Assert when the number, service name or
	 * data source is missing. It then asks MetaDataSchema for the service row under that data
	 * source id with either SERVICE or QUERY type, and calls the service on the same data source.
	 */
	public static Object callService(String dsNumber, String service, Map<String, Object> params, String proxy_user) {
		Assert.notNull(dsNumber,
				ResManager.loadKDString("数据源编码为空!", "MetaSchemaUtil_2", "isc-iscb-platform-core", new Object[0]));
		Assert.notNull(service,
				ResManager.loadKDString("服务名为空!", "MetaSchemaUtil_3", "isc-iscb-platform-core", new Object[0]));
		DataSource dataSource = DataSource.get(dsNumber);
		Assert.notNull(dataSource, String.format(ResManager.loadKDString("不存在编码是（%s）的数据源",
				"MetaSchemaUtil_20", "isc-iscb-platform-core", new Object[0]), dsNumber));
		DynamicObject ds = dataSource.getConfig();
		DynamicObject meta = MetaDataSchema.get(ds.getLong(FIELD_ID), service, TYPE_SERVICE, TYPE_QUERY);
		return callService(ds, meta, params, proxy_user);
	}

	/**
	 * Looks up the service definition under the formal data source but runs it on the connection
	 * of the real data source. The definition and the target connection can therefore come from
	 * different data sources.
	 */
	public static Object callService(String formalDataSourceNumber, String realDataSourceNumber, String service,
			Map<String, Object> params, String proxy_user) {
		Assert.notNull(formalDataSourceNumber,
				ResManager.loadKDString("名义数据源编码为空!", "MetaSchemaUtil_4", "isc-iscb-platform-core", new Object[0]));
		Assert.notNull(realDataSourceNumber,
				ResManager.loadKDString("实际数据源编码为空!", "MetaSchemaUtil_5", "isc-iscb-platform-core", new Object[0]));
		Assert.notNull(service,
				ResManager.loadKDString("服务名为空!", "MetaSchemaUtil_3", "isc-iscb-platform-core", new Object[0]));

		DynamicObject ds = DataSource.get(formalDataSourceNumber).getConfig();
		DynamicObject meta = MetaDataSchema.get(ds.getLong(FIELD_ID), service, TYPE_SERVICE, TYPE_QUERY);
		DynamicObject redirect = DataSource.get(realDataSourceNumber).getConfig();
		return callService(redirect, meta, params, proxy_user);
	}

	/**
	 * 
	 * @param dataSource
	 *                          数据源
	 */
	private static Object callService(DynamicObject dataSource, DynamicObject serviceMeta,
			Map<String, Object> params, String proxy_user) {
		// Calls the service with the license flag taken from the service row, popping the flag in
		// finally once the call returns. An ObjectReader result is drained into a list sized from
		// getTotalCount, clamped at zero. Reading stops at the first null and throws once the list
		// holds more than 10000 items. Other results pass through unchanged.
		Object result;
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(serviceMeta));
		try {
			result = ServiceUtil.callService(ConnectionManager.getConnection(dataSource.getLong("dblink_id")),
					serviceMeta, params, proxy_user);
		} finally {
			ConnectionManager.popResLicense();
		}
		// The reader is drained after the license flag has already been popped.
		if (result instanceof ObjectReader) {
			ObjectReader<?> reader = (ObjectReader<?>) result;
			List<Object> list = new ArrayList<Object>(Math.max(reader.getTotalCount(), 0));
			for (Object o = reader.read(); o != null; o = reader.read()) {
				list.add(o);
				if (list.size() > 10000) {
					throw new IscBizException(
							ResManager.loadKDString("返回结果数超过10000行!", "MetaSchemaUtil_6",
							"isc-iscb-platform-core", new Object[0]));
				}
			}
			return list;
		} else {
			return result;
		}
	}

	/**
	 * Creates, once per data source, the ENTITY row "$file_list" describing six fixed attachment
	 * properties: source and target attachment ids, name, type, byte count and description. Later
	 * calls load the existing row from cache by its id.
	 */
	public static DynamicObject createVirtualFileListMeta(DynamicObject dataSource) {

		DynamicObject existMeta = getExistMeta(MetaType.ENTITY, dataSource, SPECIAL_BIZ_ENTITY_$FILE_LIST);
		if (existMeta == null) {

			// A single-entry map lets the row be created through syncMetaBasic; the loop runs once
			// and leaves id as the new or existing row's id.
			Map<String, MetaType> metas = new HashMap<String, MetaType>();
			metas.put(SPECIAL_BIZ_ENTITY_$FILE_LIST, MetaType.ENTITY);
			Object id = null;
			for (Map.Entry<String, MetaType> entry : metas.entrySet()) {
				id = syncMetaBasic(dataSource, entry);
			}

			DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_METADATA_SCHEMA);

			// fastjson's JSON.toJSON turns each PropInfo into a map so it can sit in the
			// properties list like any other description map.
			Map<String, Object> map1 = (Map<String, Object>) JSON
					.toJSON(new PropInfo(1, "srcAttachId", DATA_TYPE_STRING,
							ResManager.loadKDString("源附件id", "MetaSchemaUtil_7",
							"isc-iscb-platform-core", new Object[0])));
			Map<String, Object> map2 = (Map<String, Object>) JSON
					.toJSON(new PropInfo(2, "tarAttachId", DATA_TYPE_STRING,
							ResManager.loadKDString("目标附件id", "MetaSchemaUtil_8",
							"isc-iscb-platform-core", new Object[0])));
			Map<String, Object> map3 = (Map<String, Object>) JSON
					.toJSON(new PropInfo(3, FIELD_NAME, DATA_TYPE_STRING,
							ResManager.loadKDString("附件名称", "MetaSchemaUtil_9",
							"isc-iscb-platform-core", new Object[0])));
			Map<String, Object> map4 = (Map<String, Object>) JSON
					.toJSON(new PropInfo(4, FIELD_TYPE, DATA_TYPE_STRING,
							ResManager.loadKDString("附件类型", "MetaSchemaUtil_10",
							"isc-iscb-platform-core", new Object[0])));
			Map<String, Object> map5 = (Map<String, Object>) JSON
					.toJSON(new PropInfo(5, "bytes", "int",
							ResManager.loadKDString("字节数", "MetaSchemaUtil_11",
							"isc-iscb-platform-core", new Object[0])));
			Map<String, Object> map6 = (Map<String, Object>) JSON
					.toJSON(new PropInfo(6, "desc", DATA_TYPE_STRING,
							ResManager.loadKDString("描述", "MetaSchemaUtil_12",
							"isc-iscb-platform-core", new Object[0])));

			List<Map<String, Object>> properties = new ArrayList<Map<String, Object>>(
					Arrays.asList(map1, map2, map3, map4, map5, map6));

			// Description in the layout the sync paths pass to generateSchema: six properties,
			// empty actions and events, ENTITY type, title, name and full_name "$file_list", and
			// remark "ENTRIES". generateSchema takes group from dataSource directly, not from this
			// map.
			Map<String, Object> meta_info = new HashMap<String, Object>();
			meta_info.put(ENTRIES_PROPERTIES, properties);
			meta_info.put(ENTRIES_ACTIONS, Collections.emptyList());
			meta_info.put(ENTRIES_EVENTS, Collections.emptyList());
			meta_info.put(FIELD_TYPE, TYPE_ENTITY);
			meta_info.put(FIELD_TITLE, ResManager.loadKDString("虚拟附件分录", "MetaSchemaUtil_13",
					"isc-iscb-platform-core", new Object[0]));
			meta_info.put(FIELD_NAME, SPECIAL_BIZ_ENTITY_$FILE_LIST);
			meta_info.put(FIELD_GROUP, dataSource);
			meta_info.put(FIELD_FULL_NAME, SPECIAL_BIZ_ENTITY_$FILE_LIST);
			meta_info.put(FIELD_REMARK, "ENTRIES");
			// generateSchema changes meta in place; the save follows.
			generateSchema(dataSource, meta_info, meta);

			SaveServiceHelper.save(new DynamicObject[] { meta });
			return meta;
		} else {
			return BusinessDataServiceHelper.loadSingleFromCache(existMeta.get(FIELD_ID),
					ENTITY_ISC_METADATA_SCHEMA);
		}
	}

	/**
	 * Returns attachment property descriptors keyed by property name. The map is empty when either
	 * side's connection lacks attachment support or the target's link type is not one of the four
	 * handled. Two link types yield one fixed attachment id entry; two others yield the attachment
	 * properties read from the target schema.
	 */
	public static Map<String, Map<String, Object>> getAttachmentPropInfo(long srcMetaId, long tarMetaId) {
		// Only group is loaded for each row, which is enough to read group_id and to open
		// connections by meta.
		DynamicObject src = BusinessDataServiceHelper.loadSingle(Long.valueOf(srcMetaId),
				ENTITY_ISC_METADATA_SCHEMA, FIELD_GROUP);
		DynamicObject tar = BusinessDataServiceHelper.loadSingle(Long.valueOf(tarMetaId),
				ENTITY_ISC_METADATA_SCHEMA, FIELD_GROUP);
		if (!supportsFileTransportation(src, tar)) {
			return Collections.emptyMap();
		}
		String type = getTargetType(tar.getLong(FIELD_GROUP_ID));
		if (SYSTEM_EAS.equals(type) || "k3cloud".equals(type)) {
			return getEASFilePropInfo();
		} else if (SYSTEM_SELF.equals(type) || SYSTEM_IERP.equals(type)) {
			return getIERPFilePropInfo(tarMetaId);
		} else {
			return Collections.emptyMap();
		}
	}

	/**
	 * Fixed single entry keyed "$file_list.attachId", with a string data type and a null
	 * data_schema.
	 */
	private static Map<String, Map<String, Object>> getEASFilePropInfo() {
		// 只返回附件id
		Map<String, Map<String, Object>> ret = new HashMap<>(2);
		Map<String, Object> map = new HashMap<>(8);
		String key = "$file_list.attachId";
		map.put(FIELD_PROP_NAME, key);
		map.put(FIELD_PROP_LABEL, ResManager.loadKDString("附件id", "MetaSchemaUtil_14",
				"isc-iscb-platform-core", new Object[0]));
		map.put(FIELD_DATA_TYPE, DATA_TYPE_STRING);
		map.put(FIELD_DATA_SCHEMA, null);
		ret.put(key, map);

		return ret;
	}

	/**
	 * Reads the target schema's properties whose data_schema is one of the two attachment entity
	 * names. Each is keyed by its name plus ".id" and typed long, so a property "attachment" gives
	 * key "attachment.id". The map is empty when nothing matches.
	 */
	private static Map<String, Map<String, Object>> getIERPFilePropInfo(long tarMetaId) {
		String sql = "SELECT p.fname, p.flabel, p.fdata_type, p.fdata_schema"
				+ " FROM t_isc_dataproperty p inner join t_isc_dataschema m on p.fid = m.fid"
				+ " where m.fid = ? and (p.fdata_schema = 'bd_attachment' or p.fdata_schema = 'bos_attachment')";
		return DB.query(DBRoute.of(DB_ROUTER_ISCB), sql, new Object[] { tarMetaId }, rs -> {
			Map<String, Map<String, Object>> ret = new HashMap<>(2);
			while (rs.next()) {
				String key = rs.getString(1) + ".id";
				Map<String, Object> map = new HashMap<>(8);
				map.put(FIELD_PROP_NAME, key);
				map.put(FIELD_PROP_LABEL, rs.getString(2));
				map.put(FIELD_DATA_TYPE, "long");
				map.put(FIELD_DATA_SCHEMA, rs.getString(4));
				ret.put(key, map);
			}
			return ret;
		});
	}

	/**
	 * Returns the database type of the link behind the data source; a missing row throws
	 * IscBizException instead of returning null.
	 */
	private static String getTargetType(long dataSourceId) {
		String sql = "SELECT l.fdatabase_type FROM T_ISC_DATABASE_LINK l"
				+ " inner join T_ISC_DATASOURCE d on l.fid = d.fdblink WHERE d.FID = ?";
		return DB.query(DBRoute.of(DB_ROUTER_ISCB), sql, new Object[] { dataSourceId }, resultSet -> {
			if (resultSet.next()) {
				return resultSet.getString(1);
			}
			throw new IscBizException(
					ResManager.loadKDString("未找到连接类型，请确保连接类型配置正确!", "MetaSchemaUtil_15",
					"isc-iscb-platform-core", new Object[0]));
		});
	}

	/**
	 * Opens a connection for each row and requires both factories to report attachment support;
	 * cn2 is checked only when cn1 passes. Both connections close before the license flag is
	 * popped. Any exception is handed to D.e and its result thrown.
	 */
	private static boolean supportsFileTransportation(DynamicObject src, DynamicObject tar) {
		ConnectionManager.pushResLicense(true);
		try {
			try (ConnectionWrapper cn1 = ConnectionUtil.getConnectionByMeta(src)) {
				try (ConnectionWrapper cn2 = ConnectionUtil.getConnectionByMeta(tar)) {
					return cn1.getFactory().supportsAttachment(cn1) && cn2.getFactory().supportsAttachment(cn2);
				}
			}
		} catch (Exception e) {
			throw D.e(e);
		} finally {
			ConnectionManager.popResLicense();
		}
	}
}
