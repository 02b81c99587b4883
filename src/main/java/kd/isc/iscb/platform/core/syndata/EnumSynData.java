/*
 * Supplies reference data for an enum-type schema from the schema's own constant entries; the
 * connection is never used. loadConsts turns each constant that has a value into an item whose oid
 * and number are both that value, with the label as name. queryData and queryCount each rebuild
 * that list. insertBaseData and updateBaseData each save one isc_basic_data record at once, and
 * both store the remark in cus_field1.
 */
package kd.isc.iscb.platform.core.syndata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ListAsReader;

/**
 * 枚举类型参照数据的同步：枚举常量（consts_entryentity）的值作为ID和编码，标签作为名称
 */
public class EnumSynData extends AbstractSynData {

	private static final String CONSTS_ENTRYENTITY = "consts_entryentity";
	private static final String OID = "oid";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String REMARK = "remark";

	public EnumSynData(DynamicObject baseSchema) {
		super(baseSchema);
	}

	public EnumSynData(DynamicObject baseSchema, boolean isLog) {
		super(baseSchema, isLog);
	}

	@Override
	public String getOid(Map<String, Object> item) {
		return D.s(item.get(OID));
	}

	@Override
	public void updateBaseData(DynamicObject baseData, Map<String, Object> item) {
		baseData.set(NUMBER, D.s(item.get(NUMBER)));
		baseData.set(NAME, D.s(item.get(NAME)));
		// Only number, name and remark change; oid is left as it was, so the record's match key
		// stays the same.
		baseData.set("cus_field1", D.s(item.get(REMARK)));
		SaveServiceHelper.save(new DynamicObject[] { baseData });
	}

	@Override
	public void insertBaseData(long baseSchemaId, long dataSchemaId, Map<String, Object> item) {
		DynamicObject newObject = BusinessDataServiceHelper.newDynamicObject("isc_basic_data");
		newObject.set(OID, D.s(item.get(OID)));
		newObject.set(NUMBER, D.s(item.get(NUMBER)));
		newObject.set(NAME, D.s(item.get(NAME)));
		newObject.set("cus_field1", D.s(item.get(REMARK)));
		newObject.set("baseschema", baseSchemaId);
		newObject.set("dataschema", dataSchemaId);
		// New records are created enabled ("1") with status C, under the given base and data
		// schema IDs.
		newObject.set(ENABLE_STR, "1");
		newObject.set(STATUS_STR, "C");
		SaveServiceHelper.save(new DynamicObject[] { newObject });
	}

	@Override
	public DataResp<Map<String, Object>> queryData(ConnectionWrapper connectionWrapper, DynamicObject dataSchema) {
		List<Map<String, Object>> list = loadConsts(dataSchema);
		return new DataResp<Map<String, Object>>(list.size(), new ListAsReader<Map<String, Object>>(list));
	}

	@Override
	public long queryCount(ConnectionWrapper connectionWrapper, DynamicObject dataSchema) {
		// Counts the same list that queryData reads, so both agree for a given schema state.
		return loadConsts(dataSchema).size();
	}

	private static List<Map<String, Object>> loadConsts(DynamicObject dataSchema) {
		DynamicObjectCollection consts = dataSchema.getDynamicObjectCollection(CONSTS_ENTRYENTITY);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(consts.size());
		for (DynamicObject c : consts) {
			String value = D.s(c.get("const_value"));
			// Constants whose value comes back null are skipped, e.g. three entries with one null
			// value give two items and a count of 2.
			if (value == null) {
				continue;
			}
			Map<String, Object> item = new HashMap<String, Object>(4);
			item.put(OID, value);
			item.put(NUMBER, value);
			item.put(NAME, c.getString("const_label"));
			item.put(REMARK, c.getString("const_remark"));
			list.add(item);
		}
		return list;
	}
}
