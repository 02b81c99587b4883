/*
 * Converts business log objects into generic records of entity isc_es_log_item and reads them
 * back. Each record holds the source id, the sort time, a keyword string of at most 256
 * characters, the source entity name, the whole source object as JSON in billdata_tag, a revert
 * state of "F", and optionally the title of a combo state. sortTimeField and keyWordFields must be
 * set before converting, and metaNumber before migrateDynamicObjToEs. revertToLogObj reads one
 * record by id and deserializes its JSON into an object of the stored entity type, tagging its
 * name or number when dependency recording is on.
 */
package kd.isc.iscb.platform.core.log.es;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.logorm.LogORM;
import kd.bos.logorm.impl.LogORMStandardImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class LogHandler {

    /**
     * Entity under which every log record is created, saved and queried.
     */
    public static final String ISC_LOG_PROXY = "isc_es_log_item";

    public static final String TIME = "opdate";
    public static final String KEYWORDS = "keywords";
    public static final String BILLID = "billid";
    public static final String BILLTYPE = "billtype";
    public static final String ID = "id";
    public static final String BILLDATA_TAG = "billdata_tag";
    public static final String BILLSTATE = "billstate";
    public static final String REVERTSTATE = "revertstate";

    private String metaNumber;
    private String tableName;
    private String sortTimeField;
    private List<String> keyWordFields;
    private boolean isBaseData;
    private List<String> dependMetas;
    /**
     * Name of a combo property whose display title is copied to billstate; null skips the state.
     */
    private String stateField;

    public List<String> getKeyWordFields() {
        return keyWordFields;
    }

    public void setKeyWordFields(List<String> keyWordFields) {
        this.keyWordFields = keyWordFields;
    }

    public void setMetaNumber(String metaNumber) {
        this.metaNumber = metaNumber;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setSortTimeField(String sortTimeField) {
        this.sortTimeField = sortTimeField;
    }

    public String getMetaNumber() {
        return metaNumber;
    }

    public String getTableName() {
        return tableName;
    }

    public String getSortTimeField() {
        return sortTimeField;
    }

    public boolean isBaseData() {
        return isBaseData;
    }

    public void setBaseData(boolean baseData) {
        isBaseData = baseData;
    }

    public List<String> getDependMetas() {
        return dependMetas;
    }

    public void setDependMetas(List<String> dependMetas) {
        this.dependMetas = dependMetas;
    }

    public String getStateField(){
        return stateField;
    }

    public void setStateField(String stateField){
        this.stateField = stateField;
    }

    /**
     * Both the record id and billid take the source id, so revertToLogObj can later find the
     * record by the source object's id.
     */
    public DynamicObject convertToLogRecord(DynamicObject log) {
        DynamicObject logProxy = BusinessDataServiceHelper.newDynamicObject(ISC_LOG_PROXY);
        logProxy.set(ID, log.get(ID));
        logProxy.set(TIME, log.get(getSortTimeField()));
        logProxy.set(KEYWORDS, generateKeyWords(log));
        logProxy.set(BILLID, log.get(ID));
        logProxy.set(BILLTYPE, log.getDataEntityType().getName());
        // The full JSON snapshot is what revertToLogObj later deserializes; billtype supplies the
        // entity to deserialize into.
        logProxy.set(BILLDATA_TAG, EsDynamicLogObjectUtil.objectToJson(log));
        logProxy.set(REVERTSTATE, "F");
        setStateField(log,logProxy);
        return logProxy;
    }

    private void setStateField(DynamicObject log,DynamicObject logProxy){
        if (getStateField() != null){
            IDataEntityProperty stateProp = log.getDataEntityType().getProperties().get(getStateField());
            // Only a ComboProp is handled; getItemByName maps the stored value to its title, and
            // any other property type leaves billstate unset.
            if (stateProp instanceof ComboProp){
                String comboTitle = ((ComboProp)stateProp).getItemByName(log.getString(getStateField()));
                logProxy.set(BILLSTATE,comboTitle);
            }
        }
    }

    public DynamicObject revertToLogObj(long id) {
        QFilter qFilter = new QFilter(ID, "=", id);
        @SuppressWarnings("rawtypes")
        LogORM logOrm = LogORM.create();
        // Only the columns needed to rebuild the object are selected.
        DynamicObjectCollection logRecords = logOrm.query(ISC_LOG_PROXY, ID + "," + BILLTYPE + "," + REVERTSTATE + "," + BILLDATA_TAG, new QFilter[] {qFilter}, 1, 0);
        // Any result other than exactly one record falls through to the exception below.
        if (logRecords.size() == 1) {
            DynamicObject logRecord = logRecords.get(0);
            String logDataTag = logRecord.getString(BILLDATA_TAG);
            String entity = logRecord.getString(BILLTYPE);
            DynamicObject object = EsDynamicLogObjectUtil.jsonToObject(entity, logDataTag);
            // 需要记录依赖时，给还原数据的名称或编码加上ES标记
            if (RecordDependencySwith.needRecord()) {
                return postHandle(object);
            } else {
                return object;
            }
        }
        throw new IscBizException(String.format(ResManager.loadKDString("es中已找不到id为[%s]的日志记录",
                "LogHandler_3", "isc-iscb-platform-core"), id));
    }

    /**
     * Only one field is tagged: name if the entity has it, otherwise number; an entity with
     * neither is returned unchanged.
     */
    private DynamicObject postHandle(DynamicObject obj) {
        DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
        if (properties.containsKey("name")) {
            obj.set("name", String.format(ResManager.loadKDString("【ES还原】%s", "LogHandler_4","isc-iscb-platform-core"),obj.getString("name")));
        } else if (properties.containsKey("number")) {
            obj.set("number", "【ES】" + obj.getString("number"));
        }
        return obj;
    }

    public void save(DynamicObject log) {
        List<DynamicObject> list = new ArrayList<>(1);
        list.add(convertToLogRecord(log));
        // Cast to the standard implementation to call its list save.
        LogORMStandardImpl logOrm = (LogORMStandardImpl)LogORM.create();
        logOrm.save(list);
    }

    /**
     * Loads every id in one call, then saves in batches sized by the cumulative JSON length. With
     * a limit of 100 and JSON lengths 40, 70 and 30, the first two are saved once the total
     * reaches 110, and the third goes in the final save. A batch can therefore exceed the limit by
     * its last record, and empty ids save nothing.
     */
    public void migrateDynamicObjToEs(List<Object> ids) {
        Object[] pks = ids.toArray(new Object[0]);
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(metaNumber);
        DynamicObject[] logs = BusinessDataServiceHelper.load(pks, dataEntityType);
        List<DynamicObject> list = new ArrayList<>(logs.length);

        long dataSize = 0;
        for (DynamicObject log : logs) {
            DynamicObject e = convertToLogRecord(log);

            // 按json长度累计批量大小，达到上限即写入一批
            int length = e.getString(BILLDATA_TAG).length();
            dataSize += length;
            list.add(e);

            // Checked after adding, so the record that crosses the limit is part of the batch
            // being written.
            if (dataSize >= EsLogUtil.getMaxEsBatchSize()) {
                LogORMStandardImpl logOrm = (LogORMStandardImpl)LogORM.create();
                logOrm.save(list);
                list = new ArrayList<>(logs.length);
                dataSize = 0;
            }
        }
        // Writes the remainder that never reached the limit.
        if (list.size() > 0) {
            LogORMStandardImpl logOrm = (LogORMStandardImpl)LogORM.create();
            logOrm.save(list);
        }
    }

    /**
     * Joins the keyword field values with commas and concatenates number and name without a
     * separator. For fields [billno, creator] with values "A001" and a creator of number "001" and
     * name "Tom", the result is "A001,001Tom". The result is truncated to 256 characters.
     */
    private String generateKeyWords(DynamicObject log) {
        StringBuilder sb = new StringBuilder();
        IDataEntityType dataEntityType = log.getDataEntityType();
        DataEntityPropertyCollection props = dataEntityType.getProperties();
        for (int i = 0; i < keyWordFields.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            String propertyName = keyWordFields.get(i);
            IDataEntityProperty prop = props.get(propertyName);
            Object value = log.get(propertyName);

            if (value instanceof DynamicObject) { // 基础资料只取number加name字段
                DynamicObject f7 = (DynamicObject)value;
                sb.append(f7.getString("number"));
                sb.append(f7.getString("name"));
            } else if (value instanceof OrmLocaleValue) {
                sb.append(((OrmLocaleValue)value).getLocaleValue_zh_CN());
            } else if (value instanceof Number) { // 只考虑Basedata,Number类型
                long id = D.l(value);
                if (id > 0) {// id为0,即为F7为空
                    appendKeyWordIfPropTypeIsF7(sb, log, prop, id);
                }
            } else {
                sb.append(D.s(value));
            }
        }
        // Truncates to 256 characters, which can cut a value or a name in the middle.
        if (sb.length() > 256) {
            return sb.substring(0, 256);
        } else {
            return sb.toString();
        }
    }

    /**
     * Finds the entity to load: for an ItemClassProp it is the value of its type property on the
     * log, for a BasedataProp it is the base entity id, and any other property adds nothing.
     */
    private void appendKeyWordIfPropTypeIsF7(StringBuilder sb, DynamicObject log, IDataEntityProperty prop, long id) {
        String metaNumber = null;
        if (prop instanceof ItemClassProp) {
            String typePropName = ((ItemClassProp)prop).getTypePropName();
            metaNumber = log.getString(typePropName);
        } else if (prop instanceof BasedataProp) {
            metaNumber = ((BasedataProp)prop).getBaseEntityId();
        }

        if (metaNumber != null) {
            // Only number and name are loaded, and they come from the cache rather than a fresh
            // query.
            DynamicObject f7 = BusinessDataServiceHelper.loadSingleFromCache(id, metaNumber, "number,name");
            sb.append(f7.getString("number"));
            sb.append(f7.getString("name"));
        }
    }
}
