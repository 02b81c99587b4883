/*
 * Copies reference data from a database table into isc_basic_data records. queryData builds one
 * select from the table named by the data schema. It aliases the primary key as oid, the number
 * and name fields as number1 and name, and up to three custom fields as c1 to c3. It then runs
 * both a count and a query on that same SQL. updateBaseData and insertBaseData read those aliases
 * back from each row map and save one record per call, so the aliases in the select and the keys
 * read here must stay in step.
 */
package kd.isc.iscb.platform.core.syndata;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class TableSynData extends AbstractSynData {
	
	private static final String NAME = "name";
	private static final String CUS_FIELD_3 = "cus_field3";
	private static final String CUS_FIELD_2 = "cus_field2";
	private static final String CUS_FIELD_1 = "cus_field1";
	
	public TableSynData(DynamicObject baseSchema) {
		super(baseSchema);
	}
	
	public TableSynData(DynamicObject baseSchema, boolean isLog) {
		super(baseSchema, isLog);
	}
	
	
	@Override
	public String getOid(Map<String, Object> item) {
		return D.s(item.get("oid"));
	}
	
	@Override
	public void updateBaseData(DynamicObject baseData, Map<String, Object> item) {
		// number1 is read here because generateSelectSql gives the number column that alias, so it
		// stays apart from the record's own number.
		baseData.set("number", D.s(item.get("number1")));
		baseData.set(NAME, D.s(item.get("name")));
		baseData.set(CUS_FIELD_1, D.s(item.get("c1")));
		baseData.set(CUS_FIELD_2, D.s(item.get("c2")));
		baseData.set(CUS_FIELD_3, D.s(item.get("c3")));
		SaveServiceHelper.save(new DynamicObject[] {baseData});
	}
	
	@Override
	public void insertBaseData(long baseSchemaId, long dataSchemaId, Map<String, Object> item) {
		// A new record keeps the source primary key as oid, points to both the base and data
		// schemas, and is created with enable 1 and status C.
		DynamicObject newObject = BusinessDataServiceHelper.newDynamicObject("isc_basic_data");
		newObject.set("oid", D.s(item.get("oid")));
		newObject.set("number", D.s(item.get("number1")));
		newObject.set(NAME, D.s(item.get("name")));
		newObject.set(CUS_FIELD_1, D.s(item.get("c1")));
		newObject.set(CUS_FIELD_2, D.s(item.get("c2")));
		newObject.set(CUS_FIELD_3, D.s(item.get("c3")));
		
		newObject.set("baseschema", baseSchemaId);
		newObject.set("dataschema", dataSchemaId);
		newObject.set("enable", "1");
		newObject.set("status", "C");
		
		SaveServiceHelper.save(new DynamicObject[] {newObject});
	}
	
	@Override
	public DataResp<? extends Map<String, Object>> queryData(ConnectionWrapper connectionWrapper, DynamicObject dataSchema) {
		Table table = connectionWrapper.getTable(dataSchema.getString("table_name"));
		String sql = generateSelectSql(table, baseSchema);
		
		// The count and the reader both come from the same select string, each run as its own
		// statement on the connection.
		long count = connectionWrapper.executeCount(sql, new ArrayList<>(), new ArrayList<>());
		ObjectReader<DataRow> reader = connectionWrapper.executeQuery(sql, new ArrayList<>(), new ArrayList<>());
		
		return new DataResp<>(count, reader);
	}
	
	@Override
	public long queryCount(ConnectionWrapper connectionWrapper, DynamicObject dataSchema) {
		Table table = connectionWrapper.getTable(dataSchema.getString("table_name"));
		// This counts every row of the table without building the column list, so unlike queryData
		// it does not fail on a table without a single-column primary key.
		String sql = "SELECT COUNT(*) FROM " + table.getQuotedName();
		
		return connectionWrapper.executeCount(sql, new ArrayList<>(), new ArrayList<>());
	}
	
	private String generateSelectSql(Table table, DynamicObject baseSchema) {
		Column pk = table.getPrimaryKey();
		// A null primary key is taken to mean the table has no single-column key, and the message
		// names the table.
		if(pk == null){
			throw new IscBizException(String.format(ResManager.loadKDString("%s没有单字段主键，不能作为参照数据。","TableSynData_1","isc-iscb-platform-core",new Object[0]), table.getName()));
		}
		Column number = table.getField(baseSchema.getString("number_field"));
		Column name = table.getField(baseSchema.getString("name_field"));
		
		String cus_field1 = D.s(baseSchema.get(CUS_FIELD_1));
		String cus_field2 = D.s(baseSchema.get(CUS_FIELD_2));
		String cus_field3 = D.s(baseSchema.get(CUS_FIELD_3));
		
		// A custom column is selected only when its field name from the base schema is non-null,
		// so its alias is missing from every row map when it is not set.
		Column c1 = null == cus_field1 ? null : table.getField(cus_field1);
		Column c2 = null == cus_field2 ? null : table.getField(cus_field2);
		Column c3 = null == cus_field3 ? null : table.getField(cus_field3);
		
		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		//在基础数据同步结果表中，参照数据oid与基础数据oid关联
		sb.append(pk.getBinding()).append(" oid,")
		//参照数据编码和基础数据number都是编码，因此这里也要换个别名
		.append(number.getBinding()).append(" number1,")
		.append(name.getBinding()).append(" name");
		
		// Each optional column adds its own leading comma, so the list stays valid for any mix of
		// custom fields; with only the second set, it reads "select pk oid,num number1,nm name,col
		// c2 from table".
		if(null != c1) {
			sb.append(',').append(c1.getBinding()).append(" c1");
		}
		if(null != c2) {
			sb.append(',').append(c2.getBinding()).append(" c2");
		}
		if(null != c3) {
			sb.append(',').append(c3.getBinding()).append(" c3");
		}
		// There is no where clause, so every row of the table is read.
		sb.append(" from ");
		sb.append(table.getQuotedName());
		return sb.toString();
	}
	
}
