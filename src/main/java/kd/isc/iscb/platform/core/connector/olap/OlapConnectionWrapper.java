/*
 * Connects the integration platform to an OLAP database. It lists cubes, describes a cube and its
 * dimensions as entity metadata, reads cells through a select command, and writes rows or
 * dimension members. A target name is either a bare cube name or "cube.dimension", and the
 * two-part form makes metadata and saving work on one dimension of the cube. Most operations
 * borrow a connection through a proxy from a shared pool keyed by URL, user, password and cube,
 * and close the proxy in a finally block; test and getCaption open a fresh connection closed by
 * try-with-resources. Filters allow only AND-linked "=" and "in" comparisons, and FMONEY is always
 * selected as the measure.
 */
package kd.isc.iscb.platform.core.connector.olap;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;

public class OlapConnectionWrapper extends ConnectionWrapper implements OlapConstant {

	/**
	 * Localized display labels for well-known dimension names and the FMONEY measure; parseLabel
	 * falls back to the raw dimension name for anything not listed.
	 */
	private static final Map<String, String> DIMENSION_TITLE = new HashMap<>(24);
	
	static {
		DIMENSION_TITLE.put("Entity", ResManager.loadKDString("组织", "OlapConnectionWrapper_0", "isc-iscb-platform-core", new Object[0]));
		DIMENSION_TITLE.put("Account", ResManager.loadKDString("科目", "OlapConnectionWrapper_1", "isc-iscb-platform-core", new Object[0]));
		DIMENSION_TITLE.put("Year", ResManager.loadKDString("年份", "OlapConnectionWrapper_2", "isc-iscb-platform-core", new Object[0]));
		DIMENSION_TITLE.put("Period", ResManager.loadKDString("期间", "OlapConnectionWrapper_3", "isc-iscb-platform-core", new Object[0]));
		DIMENSION_TITLE.put("Scenario", ResManager.loadKDString("情景", "OlapConnectionWrapper_4", "isc-iscb-platform-core", new Object[0]));
		DIMENSION_TITLE.put("Process", ResManager.loadKDString("过程", "OlapConnectionWrapper_5", "isc-iscb-platform-core", new Object[0]));
		DIMENSION_TITLE.put("Currency", ResManager.loadKDString("币别", "OlapConnectionWrapper_6", "isc-iscb-platform-core", new Object[0]));
		DIMENSION_TITLE.put("AuditTrail", ResManager.loadKDString("审计线索", "OlapConnectionWrapper_7", "isc-iscb-platform-core", new Object[0]));
		DIMENSION_TITLE.put("ChangeType", ResManager.loadKDString("变动类型", "OlapConnectionWrapper_8", "isc-iscb-platform-core", new Object[0]));
		DIMENSION_TITLE.put("InternalCompany", ResManager.loadKDString("往来组织", "OlapConnectionWrapper_9", "isc-iscb-platform-core", new Object[0]));
		DIMENSION_TITLE.put("FMONEY", ResManager.loadKDString("度量值", "OlapConnectionWrapper_10", "isc-iscb-platform-core", new Object[0]));
		// Assigned here rather than at the declaration below; since that declaration has no
		// initializer, this map is not overwritten when static fields are initialized in textual
		// order.
		CONNECTION_PROVIDERS = new HashMap<>(16);
	}

	/**
	 * Shared by all instances, mapping a key from getCacheKey to a connection pool; reads and
	 * writes happen under the class lock in getConnectionPool.
	 */
	private static Map<String, OlapConnectionPool> CONNECTION_PROVIDERS;

	public OlapConnectionWrapper(ConnectionFactory factory, DynamicObject config) {
		super(factory, config);
	}

	/**
	 * Does nothing, because no connection belongs to the wrapper itself: each operation closes its
	 * own proxy or connection.
	 */
	@Override
	public void close() {
	}

	/**
	 * Opens a direct connection with no catalog and asks for the root metadata names without
	 * children; a failure while opening or running the function reaches the caller as the test
	 * outcome.
	 */
	public void test(DynamicObject cfg) {
		try (OlapConnection cn = openConnection(cfg, null)) {
			executeGetMetaDataFunction(cn, "", "false");
		}
	}

	/**
	 * Lists cube names at the root path with children requested; the connection is closed by
	 * try-with-resources and the proxy again in finally.
	 */
	public Map<String, MetaType> getMetaList(DynamicObject cfg) {
		OlapConnectionProxy connectionProxy = getConnectionProxy(cfg, null);
		try (OlapConnection cn = connectionProxy.getOlapConnection()) {
			PropertyBag metaData = executeGetMetaDataFunction(cn, "", "true");
			return parseMetaList(metaData);
		} finally {
			connectionProxy.close();
		}
	}

	/**
	 * The children property is a newline-separated name list, e.g. "Sales\nBudget" yields
	 * {Sales=ENTITY, Budget=ENTITY}; a missing value gives an empty map, not null.
	 */
	private Map<String, MetaType> parseMetaList(PropertyBag metaData) {
		String children = D.s(metaData.get(CHILDREN));
		Map<String, MetaType> response = new HashMap<>(24);
		if (children == null) {
			return response;
		}
		String[] cubes = children.split("\n");
		for (String cubeName : cubes) {
			response.put(cubeName, MetaType.ENTITY);
		}
		return response;
	}

	/**
	 * Runs the getMetadataNames server function: path selects the node (empty for the root, a cube
	 * name for its dimensions) and children is passed as the string "true" or "false".
	 */
	private PropertyBag executeGetMetaDataFunction(OlapConnection cn, String path, String children) {
		PropertyBag propertyBag = new PropertyBag();
		propertyBag.set(PATH, path);
		propertyBag.set(CHILDREN, children);
		FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo(GET_METADATA_NAMES, propertyBag);
		OlapCommand cmd = new OlapCommand(cn, functionCommandInfo);
		return cmd.executeFunction();
	}

	/**
	 * For a bare cube, the result is one entity for the whole cube followed by one per non-FMONEY
	 * dimension; for "cube.dimension", only that dimension's entity. Example: cube "C" with
	 * dimensions Entity, Account, FMONEY yields C, C.Entity, C.Account.
	 */
	public List<Map<String, Object>> getEntityInfo(DynamicObject cfg, String cubeName) {
		// a name of the form "cube.dimension" addresses a single dimension of the cube
		String[] split = cubeName.split("\\.");
		String dimensionName = null;
		// Only exactly two parts count; a name with no dot or more than one dot is used whole as
		// the cube name.
		if (split.length == 2) {
			cubeName = split[0];
			dimensionName = split[1];
		}
		// Both lookups use the cube part only, so a dimension target still gets the cube's caption
		// in its title.
		String[] dimensionNames = getDimensionNames(cfg, cubeName);
		String caption = getCaption(cfg, cubeName);
		List<Map<String, Object>> entities = new ArrayList<>(dimensionNames.length + 1);
		if (dimensionName == null) {
			buildEntity(entities, dimensionNames, cubeName, caption);
			buildEntry(entities, dimensionNames, cubeName, caption);
		} else {
			buildEntry(entities, new String[] { dimensionName }, cubeName, caption);
		}
		return entities;
	}

	/**
	 * Each dimension entity is named by Hash.mur32 of "cube.dimension" and titled
	 * "caption.dimension". getDataSchema stores the same hash on the matching field of the cube
	 * entity, which links the two. FMONEY is skipped because it is the measure, not a dimension.
	 */
	private void buildEntry(List<Map<String, Object>> entities, String[] dimensionNames, String cubeName, String caption) {
		for (String dimensionName : dimensionNames) {
			if (dimensionName.equals(FMONEY)) {
				continue;
			}
			Map<String, Object> entityInfo = new HashMap<>(12);
			String fullName = cubeName + "." + dimensionName;
			String title = caption + "." + dimensionName;
			String dataSchema = Hash.mur32(fullName);
			setBaseInfo(entityInfo, fullName, title, dataSchema);
			// A null cube name makes this single field's data_schema null, so a dimension entity
			// links nowhere further.
			setProp(entityInfo, new String[] { dimensionName }, null);
			entities.add(entityInfo);
		}
	}

	/**
	 * The cube entity keeps the cube name as its name and lists every dimension, FMONEY included,
	 * as a field.
	 */
	private void buildEntity(List<Map<String, Object>> entities, String[] dimensionNames, String cubeName, String caption) {
		Map<String, Object> entityInfo = new HashMap<>(12);
		setBaseInfo(entityInfo, cubeName, caption, null);
		setProp(entityInfo, dimensionNames, cubeName);
		entities.add(entityInfo);
	}

	/**
	 * Calls the server's getProperties function on a connection opened with the cube as catalog; a
	 * missing caption falls back to the cube name.
	 */
	private String getCaption(DynamicObject cfg, String cubeName) {
		try (OlapConnection cn = openConnection(cfg, cubeName)) {
			PropertyBag propertyBag = new PropertyBag();
			propertyBag.set("cubeName", cubeName);
			FunctionCommandInfo functionCommand = new FunctionCommandInfo("getProperties", propertyBag);
			OlapCommand olapCommand = new OlapCommand(cn, functionCommand);
			PropertyBag result = olapCommand.executeFunction();
			String caption = D.s(result.get("caption"));
			caption = caption == null ? cubeName : caption;
			return caption;
		}
	}

	/**
	 * Fields are numbered by their position in dimensionNames, starting at 0.
	 */
	private void setProp(Map<String, Object> entityInfo, String[] dimensionNames, String cubeName) {
		int length = dimensionNames.length;
		List<Object> props = new ArrayList<>(length);
		for (int i = 0; i < length; i++) {
			Map<String, Object> fieldInfo = getFieldInfo(dimensionNames[i], i, cubeName);
			props.add(fieldInfo);
		}
		entityInfo.put("properties", props);
	}

	/**
	 * Every field is non-key and nullable; only FMONEY is typed double, all other dimensions are
	 * strings.
	 */
	private Map<String, Object> getFieldInfo(String dimensionName, int i, String cubeName) {
		Map<String, Object> fieldInfo = new HashMap<>(12);
		fieldInfo.put("name", dimensionName);
		fieldInfo.put("label", parseLabel(dimensionName));
		fieldInfo.put("data_type", parseDataType(dimensionName));
		fieldInfo.put("data_schema", getDataSchema(cubeName, dimensionName));
		fieldInfo.put("is_primary_key", false);
		fieldInfo.put("is_nullable", true);
		fieldInfo.put("index", i);
		fieldInfo.put("remark", null);
		return fieldInfo;
	}

	/**
	 * Null for dimension entities (cubeName null) and for FMONEY; otherwise it is the same hash
	 * that buildEntry uses as the dimension entity's name.
	 */
	private String getDataSchema(String cubeName, String dimensionName) {
		if (cubeName == null) {
			return null;
		}
		if (FMONEY.equals(dimensionName)) {
			return null;
		}
		return Hash.mur32(cubeName + "." + dimensionName);
	}

	private String parseDataType(String dimensionName) {
		String dataType = "string";
		if (FMONEY.equals(dimensionName)) {
			dataType = "double";
		}
		return dataType;
	}

	private String parseLabel(String dimensionName) {
		String label = DIMENSION_TITLE.get(dimensionName);
		label = label == null ? dimensionName : label;
		return label;
	}

	/**
	 * When dataSchema is given it becomes the entity's name, while full_name and table_name keep
	 * the readable "cube.dimension" form.
	 */
	private void setBaseInfo(Map<String, Object> entityInfo, String cubeName, String caption, String dataSchema) {
		entityInfo.put("full_name", cubeName);
		entityInfo.put("title", caption);
		entityInfo.put("table_name", cubeName);
		entityInfo.put("name", dataSchema == null ? cubeName : dataSchema);
		entityInfo.put("type", MetaType.ENTITY.name());
	}

	/**
	 * Uses the catalog-less pool (cube null) because the cube is addressed by the path argument;
	 * the children string is split on newlines like the cube list.
	 */
	private String[] getDimensionNames(DynamicObject cfg, String cubeName) {
		OlapConnectionProxy connectionProxy = getConnectionProxy(cfg, null);
		try {
			OlapConnection cn = connectionProxy.getOlapConnection();
			PropertyBag metaData = executeGetMetaDataFunction(cn, cubeName, "true");
			return metaData.get(CHILDREN).split("\n");
		} finally {
			connectionProxy.close();
		}
	}

	/**
	 * The pool is chosen by the cube part of cubeName; the select command and reader are built
	 * from requires and filter by createOlapReader.
	 */
	public ObjectReader<Map<String, Object>> query(DynamicObject cfg, Map<String, Object> requires, List<Map<String, Object>> filter, String cubeName) {
		OlapConnectionProxy connectionProxy = getConnectionProxy(cfg, cubeName);
		try {
			OlapConnection cn = connectionProxy.getOlapConnection();
			return createOlapReader(requires, filter, cn);
		} finally {
			connectionProxy.close();
		}
	}

	/**
	 * Every requested property except FMONEY becomes a selected dimension and FMONEY is always the
	 * single measure. For example, requires {Entity, Year, FMONEY} selects dims [Entity, Year]
	 * plus FMONEY, and the reader gets the same dimension list in the same order.
	 */
	private OlapReader createOlapReader(Map<String, Object> requires, List<Map<String, Object>> filter, OlapConnection cn) {
		SelectCommandInfo selectInfo = new SelectCommandInfo();
		List<String> dimensions = getDimensions(requires);
		selectInfo.addDims(dimensions.toArray(new String[0])).addMeasures(new String[] { FMONEY });
		addFilters(selectInfo, filter);
		OlapCommand queryCmd = new OlapCommand(cn, selectInfo);
		return new OlapReader(queryCmd, dimensions);
	}

	/**
	 * Order follows the iteration order of the requires key set.
	 */
	private List<String> getDimensions(Map<String, Object> requires) {
		List<String> dimensions = new ArrayList<>(requires.size());
		for (String propName : requires.keySet()) {
			if (FMONEY.equals(propName)) {
				continue;
			}
			dimensions.add(propName);
		}
		return dimensions;
	}

	/**
	 * Conditions are added in turn; any OR link throws, so all conditions combine as AND, while a
	 * missing or other link value is accepted.
	 */
	private void addFilters(SelectCommandInfo selectInfo, List<Map<String, Object>> filter) {
		for (Map<String, Object> f : filter) {
			String link = D.s(f.get("filter_link"));
			if ("OR".equalsIgnoreCase(link)) {
				throw new IscBizException(ResManager.loadKDString("多维数据库查询只支持AND连接。", "OlapConnectionWrapper_11", "isc-iscb-platform-core", new Object[0]));
			}
			addFilter(selectInfo, f);
		}
	}

	/**
	 * Only "=" (single value, converted to a string) and "in" (case-insensitive) are accepted; any
	 * other operator, including null, throws.
	 */
	private void addFilter(SelectCommandInfo selectInfo, Map<String, Object> f) {
		String column = D.s(f.get("filter_column"));
		String compare = D.s(f.get("filter_compare"));
		Object value = f.get("filter_value");
		if ("=".equals(compare)) {
			selectInfo.addFilter(column, new String[] { D.s(value) });
		} else if ("in".equalsIgnoreCase(compare)) {
			multiValue(selectInfo, column, value);
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("多维数据库查询不支持的比较符：%s", "OlapConnectionWrapper_20", "isc-iscb-platform-core", new Object[0]), compare));
		}
	}

	/**
	 * Accepts a List, an Object array copied through a list into a String array, or a bracketed
	 * string; any other value, including null, throws.
	 */
	private void multiValue(SelectCommandInfo selectInfo, String column, Object value) {
		if (value instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<String> values = (List<String>) value;
			selectInfo.addFilter(column, values.toArray(new String[0]));
		} else if (value instanceof Object[]) {
			selectInfo.addFilter(column, Arrays.asList((Object[]) value).toArray(new String[0]));
		} else if (value instanceof String) {
			handleString(selectInfo, column, value);
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("多维数据库查询不支持的过滤条件的值：%s", "OlapConnectionWrapper_21", "isc-iscb-platform-core", new Object[0]), value));
		}
	}

	/**
	 * The string must be wrapped in [] or (); round brackets are turned into square ones so both
	 * parse as an array, e.g. ("A01","A02") becomes ["A01","A02"].
	 */
	private void handleString(SelectCommandInfo selectInfo, String column, Object value) {
		String s = D.s(value);
		if (s.startsWith("[") && s.endsWith("]")) {
			castArray(selectInfo, column, s);
		} else if (s.startsWith("(") && s.endsWith(")")) {
			String replace = s.replace('(', '[').replace(')', ']');
			castArray(selectInfo, column, replace);
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("多维数据库查询不支持的过滤条件的值：%s", "OlapConnectionWrapper_21", "isc-iscb-platform-core", new Object[0]), value));
		}
	}

	/**
	 * Parsed with fastjson into a List whose elements become the filter's value set.
	 */
	private void castArray(SelectCommandInfo selectInfo, String column, String s) {
		List<String> list = JSON.parseObject(s, List.class);
		selectInfo.addFilter(column, list.toArray(new String[0]));
	}

	/**
	 * The pool is chosen by the cube part of cubeName, while saveData still receives the full name
	 * to choose between member and cube saves.
	 */
	public Response doBizAction(DynamicObject cfg, List<String> actions, Map<String, Object> data, String cubeName) {
		OlapConnectionProxy connectionProxy = getConnectionProxy(cfg, cubeName);
		try {
			OlapConnection cn = connectionProxy.getOlapConnection();
			return saveData(cn, cfg, actions, data, cubeName);
		} finally {
			connectionProxy.close();
		}
	}

	/**
	 * Only a single _SAVE action is accepted; a different single action, several actions, or an
	 * empty list each throw with their own message.
	 */
	private Response saveData(OlapConnection cn, DynamicObject cfg, List<String> actions, Map<String, Object> data, String cubeName) {
		int size = actions.size();
		if (size == 1) {
			String action = actions.get(0);
			if (action.equals(TableAction._SAVE.name())) {
				return saveOperation(cn, cfg, data, cubeName);
			}
			throw new IscBizException(String.format(ResManager.loadKDString("多维数据库为目标数据源时不支持操作:%s", "OlapConnectionWrapper_22", "isc-iscb-platform-core", new Object[0]), actions));
		} else if (size > 1) {
			throw new IscBizException(String.format(ResManager.loadKDString("多维数据库为目标数据源时不支持配置操作列表：%s", "OlapConnectionWrapper_23", "isc-iscb-platform-core", new Object[0]), actions));
		}
		throw new IscBizException(ResManager.loadKDString("多维数据库为目标数据源时未指定操作。", "OlapConnectionWrapper_16", "isc-iscb-platform-core", new Object[0]));
	}

	/**
	 * For "cube.dimension" the record is saved as a member of that dimension. Otherwise it is a
	 * cube row, which must map FMONEY and is saved with the property data types from the
	 * platform's metadata schema for this cube. The response carries no id.
	 */
	private Response saveOperation(OlapConnection cn, DynamicObject cfg, Map<String, Object> data, String cubeName) {
		String[] split = cubeName.split("\\.");
		int length = split.length;
		if (length == 2) {
			OlapMember.saveMember(cn, cubeName, data, split[1]);
		} else {
			checkFmoney(data);
			Map<String, DataType> metaData = getMetaDataFromIsc(cfg, cubeName);
			OlapCube.saveRow(cn, data, metaData);
		}
		return new Response(null, SaveDataType.SAVE, null);
	}

	private void checkFmoney(Map<String, Object> data) {
		if (!data.containsKey(FMONEY)) {
			throw new IscBizException(String.format(ResManager.loadKDString("没有对多维数据表的%s字段做映射赋值。", "OlapConnectionWrapper_24", "isc-iscb-platform-core", new Object[0]), FMONEY));
		}
	}

	/**
	 * Finds the data source registered for this link's id, then its ENTITY schema for the cube,
	 * and maps each prop_entryentity row's property name to its DataType.
	 */
	private Map<String, DataType> getMetaDataFromIsc(DynamicObject cfg, String cubeName) {
		DataSource dataSource = DataSource.getByDbLink(cfg.getLong("id"));
		long dataSourceId = dataSource.getConfig().getLong("id");
		DynamicObject dynamicObject = MetaDataSchema.get(dataSourceId, cubeName, "ENTITY");
		DynamicObjectCollection entities = dynamicObject.getDynamicObjectCollection("prop_entryentity");
		Map<String, DataType> metaData = new HashMap<>();
		for (DynamicObject entity : entities) {
			String propName = entity.getString("prop_name");
			String dataType = entity.getString("data_type");
			metaData.put(propName, DataTypes.get(dataType));
		}
		return metaData;
	}

	/**
	 * Batch counterpart of doBizAction, choosing the pool the same way by the cube part of
	 * cubeName.
	 */
	public List<Response> doBatchBizAction(DynamicObject cfg, List<Map<String, Object>> batch, String action, String cubeName) {
		OlapConnectionProxy connectionProxy = getConnectionProxy(cfg, cubeName);
		try {
			OlapConnection cn = connectionProxy.getOlapConnection();
			return batchSave(cn, cfg, batch, action, cubeName);
		} finally {
			connectionProxy.close();
		}
	}

	/**
	 * Only the _SAVE action is accepted for a batch; anything else throws.
	 */
	private List<Response> batchSave(OlapConnection cn, DynamicObject cfg, List<Map<String, Object>> batch, String action, String cubeName) {
		List<Response> responses = new ArrayList<>(batch.size());
		if (TableAction._SAVE.name().equals(action)) {
			batchSaveOperation(cn, cfg, batch, cubeName, responses);
			return responses;
		}
		throw new IscBizException(String.format(ResManager.loadKDString("多维数据库为目标数据源时不支持的操作：%s", "OlapConnectionWrapper_25", "isc-iscb-platform-core", new Object[0]), action));
	}

	/**
	 * FMONEY is checked on the first row only. After the whole batch is written, one SAVE response
	 * with an empty id is added per input row, so responses line up with batch positions.
	 */
	private void batchSaveOperation(OlapConnection cn, DynamicObject cfg, List<Map<String, Object>> batch, String cubeName, List<Response> responses) {
		String[] split = cubeName.split("\\.");
		int length = split.length;
		if (length == 2) {
			OlapMember.batchSaveMembers(cn, cubeName, batch, split[1]);
		} else {
			checkFmoney(batch.get(0));
			Map<String, DataType> metaData = getMetaDataFromIsc(cfg, cubeName);
			OlapCube.batchSaveRows(cn, batch, metaData);
		}
		for (int i = 0; i < batch.size(); i++) {
			responses.add(new Response("", SaveDataType.SAVE, null));
		}
	}

	/**
	 * Opens a new connection outside any pool; the catalog is set only when a cube is named, and
	 * the caller must close it.
	 */
	private OlapConnection openConnection(DynamicObject cfg, String cubeName) {
		OlapContext olapContext = new OlapContext(cfg);
		String remoteURL = olapContext.getRemoteURL();
		OlapConnectionStringBuilder cnStr = new OlapConnectionStringBuilder();
		cnStr.setProvider(olapContext.getProvider());
		cnStr.setDataSource(remoteURL);
		if (cubeName != null) {
			cnStr.setInitialCatalog(cubeName);
		}
		OlapConnection cn = new OlapConnection(cnStr.toString());
		cn.setUserName(olapContext.getUser());
		cn.setPassword(olapContext.getPwd());
		cn.Open();
		return cn;
	}

	@SuppressWarnings("unused")
	private void clearConnectionProviders() {
		CONNECTION_PROVIDERS.clear();
	}

	/**
	 * Reduces "cube.dimension" to the cube so that a dimension shares its cube's pool; a null cube
	 * name selects a pool with no catalog.
	 */
	private OlapConnectionProxy getConnectionProxy(DynamicObject cfg, String cubeName) {
		if (cubeName != null) {
			String[] split = cubeName.split("\\.");
			int length = split.length;
			if (length == 2) {
				cubeName = split[0];
			}
		}
		OlapConnectionPool connectionPool = getConnectionPool(cfg, cubeName);
		return connectionPool.getConnection();
	}

	/**
	 * Returns the pool for this server, user, password and cube, creating it on first use; a new
	 * pool has its close task submitted to ScheduleManager with 600 once per key.
	 */
	private synchronized OlapConnectionPool getConnectionPool(DynamicObject cfg, String cubeName) {
		OlapContext olapContext = new OlapContext(cfg);
		String remoteURL = olapContext.getRemoteURL();
		String key = getCacheKey(remoteURL, olapContext.getUser(), olapContext.getPwd(), cubeName);
		// The class lock guards the static map across instances, since the method's own
		// synchronized only locks this instance.
		synchronized (OlapConnectionWrapper.class) {
			OlapConnectionPool pool = CONNECTION_PROVIDERS.get(key);
			if (pool == null) {
				pool = new OlapConnectionPool(cfg, cubeName);
				ScheduleManager.submit(pool.getCloseCnTask(), 600);
				CONNECTION_PROVIDERS.put(key, pool);
			}

			return pool;
		}
	}

	/**
	 * Example: url "u", user "a", password "p" and a null cube give "u;a;p;null".
	 */
	private String getCacheKey(String url, String user, String password, String cubeName) {
		return url + ";" + user + ";" + password + ";" + cubeName;
	}
}
