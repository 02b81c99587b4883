/*
 * Builds the open-API request and response parameter rows for an API published from an integration
 * scheme, choosing rows by the API's type. makeBodyEntries must run first, since its checkApiParam
 * loads the scheme and its source and target objects into fields that makeRespEntries then reads.
 * PUSH and TRANSFER take input rows from the mapped source fields, and EXECUTE and PULL take them
 * from the scheme's parameters. PULL and TRANSFER describe output from the mapped target fields;
 * PUSH and EXECUTE get a fixed set of five result rows.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.util.except.IscBizException;

public class OpenApiFormIscDCSchemaApi extends OpenApiVersion2Builder {

	/**
	 * These three fields are set by checkApiParam on each makeBodyEntries call and shared with
	 * makeRespEntries on the same instance.
	 */
	private DynamicObject dataCopy;
	private DynamicObject sourceMeta;
	private DynamicObject targetSchema;

	@Override
	protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
		checkApiParam(api);
		DynamicObjectCollection inputEntries = svc.getDynamicObjectCollection("bodyentryentity");
		// The existing rows are cleared so that rebuilding replaces the parameters instead of
		// appending to them.
		inputEntries.clear();
		String type = api.getString("type");
		MetaDataSchema metaData;
		Map<String,Object> srcFields;
		switch (type) {
		case "PUSH":
		case "TRANSFER":
			// Input rows are described against the source object's schema, loaded by the id of the
			// scheme's source_schema.
			metaData = MetaDataSchema.getSchema(sourceMeta.getLong("id"));
			srcFields = IscApiUtil.getInputFields(dataCopy);
			IscApiUtil.addInput(inputEntries, metaData, srcFields);
			return inputEntries;
		case "EXECUTE":
		case "PULL":
			DynamicObjectCollection params = this.dataCopy.getDynamicObjectCollection("param_entries");
			IscApiUtil.addParam2Input(inputEntries, params);
			return inputEntries;
		default:
			// Any type other than the four handled ones stops the build with the type named in the
			// message.
			throw new IscBizException(String.format(ResManager.loadKDString("不支持的集成方案转API的类型：%s", "OpenApiFormIscDCSchemaApi_11", "isc-iscb-platform-core", new Object[0]), type));
		}
	}

	private void checkApiParam(DynamicObject api) {
		String number = api.getString("number");
		this.dataCopy = api.getDynamicObject("schema");
		if (this.dataCopy == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("发布编码为（%s）的集成方案转API到开放平台失败，原因：集成方案转API没有关联【集成方案】。", "OpenApiFormIscDCSchemaApi_12", "isc-iscb-platform-core", new Object[0]), new Object[] { number }));
		}
		// The referenced object is replaced by the one DataCopySchema.get returns for its id, and
		// source and target are read from that object.
		this.dataCopy = DataCopySchema.get(this.dataCopy.getLong("id"));
		this.sourceMeta = this.dataCopy.getDynamicObject("source_schema");
		if (this.sourceMeta == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("发布编码为（%s）的集成方案转API到开放平台失败，原因：集成方案转API关联的集成方案没有关联的【源对象】。", "OpenApiFormIscDCSchemaApi_13", "isc-iscb-platform-core", new Object[0]), new Object[] { number }));
		}
		this.targetSchema = this.dataCopy.getDynamicObject("target_schema");
		if (this.targetSchema == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("发布编码为（%s）的集成方案转API到开放平台失败，原因：集成方案转API关联的集成方案没有关联的【目标对象】。", "OpenApiFormIscDCSchemaApi_14", "isc-iscb-platform-core", new Object[0]), new Object[] { number }));
		}
	}

	@Override
	protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection outputEntries = svc.getDynamicObjectCollection("respentryentity");
		// The response rows are cleared for the same reason as the body rows, so that rebuilding
		// does not append.
		outputEntries.clear();
		MetaDataSchema targetMeta;
		Object tarFields;
		String type = api.getString("type");
		switch (type) {
		case "PUSH":
		case "EXECUTE":
			addOutput(outputEntries);
			return outputEntries;
		case "PULL":
		case "TRANSFER":
			// This reads targetSchema and dataCopy, which are only set once makeBodyEntries has
			// run on this instance.
			targetMeta = MetaDataSchema.getSchema(targetSchema.getLong("id"));
			tarFields = IscApiUtil.getOutputFields(dataCopy);
			IscApiUtil.addMeta2Output(outputEntries, targetMeta, tarFields);
			return outputEntries;
		default:
			throw new IscBizException(
					String.format(ResManager.loadKDString("不支持的集成方案转API的类型:%s", "OpenApiFormIscDCSchemaApi_15", "isc-iscb-platform-core", new Object[0]), new Object[] { type }));
		}
	}


	/**
	 * Five top-level rows describe a result record, using localized titles and the fixed examples
	 * "1", "UPDATE" and "fail".
	 */
	private void addOutput(DynamicObjectCollection outputEntries) {
		String idTitle = ResManager.loadKDString("主键", "OpenApiFormIscDCSchemaApi_6", "isc-iscb-platform-core", new Object[0]);
		String typeTitle = ResManager.loadKDString("操作类型", "OpenApiFormIscDCSchemaApi_7", "isc-iscb-platform-core", new Object[0]);
		String srcIdTitle = ResManager.loadKDString("源单id", "OpenApiFormIscDCSchemaApi_8", "isc-iscb-platform-core", new Object[0]);
		String tarIdTitle = ResManager.loadKDString("目标单id", "OpenApiFormIscDCSchemaApi_9", "isc-iscb-platform-core", new Object[0]);
		String errorTitle = ResManager.loadKDString("错误信息", "OpenApiFormIscDCSchemaApi_10", "isc-iscb-platform-core", new Object[0]);
		addResultField(outputEntries, "id", idTitle, "1");
		addResultField(outputEntries, "type", typeTitle, "UPDATE");
		addResultField(outputEntries, "srcId", srcIdTitle, "1");
		addResultField(outputEntries, "tarId", tarIdTitle, "1");
		addResultField(outputEntries, "errorMessage", errorTitle, "fail");
	}

	/**
	 * Each result field becomes a top-level row with pid 0, level 1 and a freshly generated id.
	 */
	private void addResultField(DynamicObjectCollection outputEntries, String name, String title, String example) {
		OpenApiField field = new OpenApiField(name, title, example);
		IscApiUtil.addOutputField(outputEntries, 0, IscApiUtil.getId(), 1, field);
	}

}
