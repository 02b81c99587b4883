/*
 * Synchronizes rows from an external entity into the platform's basic data records. Construction
 * reads the integration schema for the number, name and up to three custom source columns, and
 * takes the key column from the linked metadata schema. query builds the column list from these
 * and reads through ConnectionManager: queryCount closes its reader, while queryData passes it on
 * inside a DataResp. Each row is then written onto an existing record by updateBaseData or onto a
 * new isc_basic_data record by insertBaseData. Text values go through the multi-language helper,
 * and each record is saved at once.
 */
package kd.isc.iscb.platform.core.syndata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class EntitySynData extends AbstractSynData {

    /**
     * Target property names on the basic data record; the cusField values name the source columns
     * copied into them.
     */
    private final static String CUS_FIELD_3 = "cus_field3";
    private final static String CUS_FIELD_2 = "cus_field2";
    private final static String CUS_FIELD_1 = "cus_field1";

    private String number_field;
    private String name_field;

    private String cusField1;
    private String cusField2;
    private String cusField3;

    /**
     * Source column holding the external key, taken from the first metadata property flagged as
     * primary key; it stays null if no property is flagged.
     */
    private String pk_field;

    public EntitySynData(DynamicObject baseSchema, boolean isLog) {
        super(baseSchema, isLog);
        init(baseSchema);
    }

    public EntitySynData(DynamicObject baseSchema) {
        super(baseSchema);
        init(baseSchema);
    }

    private void init(DynamicObject baseSchema) {

        this.number_field = baseSchema.getString("number_field");
        this.name_field = baseSchema.getString("name_field");

        Object data_schema_id = baseSchema.get("data_schema_id");
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(data_schema_id, "isc_metadata_schema");
        DynamicObjectCollection props = meta.getDynamicObjectCollection("prop_entryentity");
        // The loop stops at the first flagged property, so with several key properties only the
        // first one is used.
        for (DynamicObject prop : props) {
            if (prop.getBoolean("is_primary_key")) {
                pk_field = prop.getString("prop_name");
                break;
            }
        }


        // Number and name are required because query and both write methods read them
        // unconditionally, while the custom fields are optional.
        if (StringUtils.isEmpty(number_field)) {
            throw new IscBizException(ResManager.loadKDString("实体同步，编码字段不能为空,请修改集成资料模型", "EntitySynData_0", "isc-iscb-platform-core"));
        }
        if (StringUtils.isEmpty(name_field)) {
            throw new IscBizException(ResManager.loadKDString("实体同步，名称字段不能为空，请修改集成资料模型", "EntitySynData_1", "isc-iscb-platform-core"));
        }

        this.cusField1 = D.s(baseSchema.getString("cus_field1"));
        this.cusField2 = D.s(baseSchema.getString("cus_field2"));
        this.cusField3 = D.s(baseSchema.getString("cus_field3"));

    }

    @Override
    public String getOid(Map<String, Object> item) {
        // Returns the row's key as a string, the same value that insertBaseData stores as oid.
        return D.s(item.get(pk_field));
    }

    @Override
    public void updateBaseData(DynamicObject baseData, Map<String, Object> item) {

        Object number = item.get(number_field);
        baseData.set("number", this.getValue(number));
        Object name = item.get(name_field);
        baseData.set("name", this.getValue(name));

        baseData.set(CUS_FIELD_1, this.getValue(item.get(cusField1)));
        baseData.set(CUS_FIELD_2, this.getValue(item.get(cusField2)));
        baseData.set(CUS_FIELD_3, this.getValue(item.get(cusField3)));

        // Saves one record per call, so a batch of rows means one save for each row.
        SaveServiceHelper.save(new DynamicObject[]{baseData});
    }

    @Override
    public void insertBaseData(final long baseSchemaId, final long dataSchemaId,
                               final Map<String, Object> item) {
        DynamicObject newObject = BusinessDataServiceHelper.newDynamicObject("isc_basic_data");
        newObject.set("oid", D.s(item.get(pk_field)));

        Object number = item.get(number_field);
        newObject.set("number", this.getValue(number));
        Object name = item.get(name_field);
        newObject.set("name", this.getValue(name));

        newObject.set(CUS_FIELD_1, this.getValue(item.get(cusField1)));
        newObject.set(CUS_FIELD_2, this.getValue(item.get(cusField2)));
        newObject.set(CUS_FIELD_3, this.getValue(item.get(cusField3)));

        // New records are linked to both schemas and are created enabled with status "C".
        newObject.set("baseschema", baseSchemaId);
        newObject.set("dataschema", dataSchemaId);
        newObject.set("enable", "1");
        newObject.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[]{newObject});
    }

    /**
     * Reduces a possibly multi-language value to a single string; the exact rule lives in
     * MultiLangUtil.
     */
    private String getValue(Object value) {
        return MultiLangUtil.getMultiLangValue(value);
    }

    @Override
    public DataResp<Map<String, Object>> queryData(ConnectionWrapper connectionWrapper, DynamicObject dataSchema) {
        ObjectReader<Map<String, Object>> reader = query(connectionWrapper, dataSchema);

        // The total is read from the reader before any row is consumed.
        long count = D.l(reader.getTotalCount());

        // The reader is not closed here; it stays open inside the response so the caller can
        // iterate the rows.
        DataResp<Map<String, Object>> resp = new DataResp<Map<String, Object>>(count, reader);

        return resp;
    }

    @Override
    public long queryCount(ConnectionWrapper connectionWrapper, DynamicObject dataSchema) {
        ObjectReader<Map<String, Object>> reader = null;
        // Runs the full query only to read its count; finally closes the reader even when the
        // query or the count throws, and passes null to DbUtil.close if query itself failed.
        try {
            reader = query(connectionWrapper, dataSchema);
            return D.l(reader.getTotalCount());
        } finally {
            DbUtil.close(reader);
        }
    }

    private ObjectReader<Map<String, Object>> query(ConnectionWrapper connectionWrapper, DynamicObject dataSchema) {
        // Column order is key, number, name, then any custom fields, e.g. pk "id", number "code",
        // name "title", cusField1 "kind" gives "id,code,title,kind", which is split into four
        // column names.
        StringBuilder sb = new StringBuilder(pk_field);
        sb.append(',').append(number_field);
        sb.append(',').append(name_field);
        if (null != cusField1) {
            sb.append(',').append(cusField1);
        }
        if (null != cusField2) {
            sb.append(',').append(cusField2);
        }
        if (null != cusField3) {
            sb.append(',').append(cusField3);
        }
        return ConnectionManager.query(connectionWrapper, dataSchema.getString("full_name"),
                sb.toString().split(","));
    }
}
