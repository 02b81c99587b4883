/*
 * Generates a PDF reference document for an API built on a metadata schema and returns the path of
 * the temporary file it wrote. build drives a fixed sequence: it opens the document, writes the
 * title, URL, method and header sections, then a JSON request sample and request table, then a
 * JSON response sample and response table. While the two tables are filled, each ENUM-typed field
 * is recorded in a shared map, and an appendix of enum value tables is written from it afterwards.
 * The api record supplies the parameter rows; the loaded metadata record supplies the fallback
 * properties, labels and types. The document and its output stream are instance state, opened in
 * preparePdfFile and closed in closeFile.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.ApiClassify;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.platform.core.api.openapi.v2.IscApiUtil;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ApiToXmlPropStruct;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.Const;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class MetaApiDocBuilder implements Const {

	/**
	 * Absolute path of the temporary PDF; set in preparePdfFile and returned by build.
	 */
	private String filePath;
	/**
	 * Open PDF document that every add method writes to; null until preparePdfFile runs.
	 */
	private Document pdf;
	/**
	 * Stream under the PDF writer; closed after the document in closeFile.
	 */
	private OutputStream out;
	private DynamicObject api;
	/**
	 * Full metadata schema record for the api, loaded once in the constructor and used for
	 * property fallbacks and JSON samples.
	 */
	private DynamicObject meta;
	/**
	 * True for QUERY operations; selects the narrower request table and drops its last two flag
	 * columns in setInput.
	 */
	private boolean isQueryType;

	/**
	 * Data-type prefix of nested entry rows; such rows are left out of JSON samples and table
	 * suppliers.
	 */
	private static final String ENTRIES_TYPE = "ENTRIES";
	private static final String ENUM_TYPE = "ENUM";
	private static final String REF_TYPE = "REF";
	private static final String QUERY_OPER = "QUERY";
	private static final String META_ENTITY = "isc_metadata_schema";
	private static final String DATA_TYPE_STR = "data_type";
	private static final String META_ENTRY_ENTITY = "prop_entryentity";
	private static final String PROP_NAME_STR = "prop_name";

	public static final String INPUT_DATA_TYPE_STR = "input_data_type";
	public static final String INPUT_FIELD_STR = "input_field";
	public static final String OUTPUT_DATA_TYPE_STR = "output_data_type";
	public static final String OUTPUT_FIELD_STR = "output_field";
	public static final String PROP_LABEL = "prop_label";

	private static final String EXECUTE = "EXECUTE";
	private static final String OPERATION = "operation";
	public final static String PARAM_ENTRYENTITY = "param_entryentity";
	private static final String FILTER_ENTRIES = "filter_entries";

	private static final Log logger = LogFactory.getLog(MetaApiDocBuilder.class);

	public MetaApiDocBuilder(DynamicObject api) {
		this.api = api;
		// Reads the metadata id from the api record, so the api must already carry metadata_id
		// when the builder is created.
		this.meta = BusinessDataServiceHelper.loadSingle(api.getLong("metadata_id"), META_ENTITY);
		this.isQueryType = QUERY_OPER.equals(api.getString(OPERATION));
	}

	/**
	 * Returns the file path only after the finally block has closed the document, so the caller
	 * receives a finished PDF; a DocumentException is rethrown wrapped as a PDF writer error.
	 */
	public String build() {
		try {
			// Must run first: it creates pdf and out, which every later step writes to.
			preparePdfFile();
			// 1.构造主要信息表格
			buildMainInfoTable();
			// 构造扩展下拉信息
			Map<Pair<String, String>, String> refObjs = new HashMap<>();
			// 2.构造输入参数表格
			addInputJsonExample();
			// Both table builders add each ENUM field to refObjs as a (field name, type prefix)
			// key with the schema number as value; the appendix below reads that map.
			buildInputTable(refObjs);
			// 3.构造响应参数表格
			addOutputJsonExample();
			buildOutputTable(refObjs);
			String type = meta.getString("type");
			// The enum appendix is written only when enums were seen and the metadata type is
			// neither TABLE nor VIEW.
			if (!MetaType.TABLE.name().equals(type) && !MetaType.VIEW.name().equals(type) && !refObjs.isEmpty()) {
				// 4.扩展下拉信息
				pdf.newPage(); // 需要新建页
				addContent(ResManager.loadKDString("枚举类型数据结构", "MetaApiDocBuilder_0", "isc-iscb-platform-core",
						new Object[0]), 18, Element.ALIGN_CENTER);
				Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
				appendExtendOutputInfo(font, refObjs);
			}

			return filePath;
		} catch (DocumentException e) {
			throw ApicError.PDF_WRITER_ERROR.wrap(e);
		} finally {
			this.closeFile();
		}
	}

	/**
	 * Writes the request sample heading, builds a map of the fields to show, lets JsonSampleUtil
	 * turn it into a JSON object, then prints it pretty-formatted.
	 */
	private void addInputJsonExample() throws DocumentException {
		addContent(ResManager.loadKDString("请求参数JSON示例：", "MetaApiDocBuilder_1", "isc-iscb-platform-core", new Object[0]),
				16, Element.ALIGN_LEFT);
		DynamicObjectCollection inputs = api.getDynamicObjectCollection("inputs");
		Map<String, Object> requires = new HashMap<>();
		Object inputData;
		// With no declared inputs, non-EXECUTE operations show every non-ENTRIES metadata
		// property; EXECUTE with no inputs leaves the map empty.
		if (inputs.isEmpty()) {
			if (!EXECUTE.equals(api.getString("operation"))) {
				emptyInputs(requires);
			}
		} else {
			existInputsOrOutputs(inputs, requires, INPUT_DATA_TYPE_STR, INPUT_FIELD_STR);
		}

		// EXECUTE operations and apis with filter entries use the parameter-style sample; all
		// others use the plain object sample.
		if (EXECUTE.equals(api.getString("operation")) || hasFilter(api)) {
			inputData = JsonSampleUtil.toJSONObjectParam(meta.getLong("id"), requires);
		} else {
			inputData = JsonSampleUtil.toJSONObject(meta.getLong("id"), requires);
		}

		// WriteMapNullValue keeps null-valued keys in the sample, and tabs from PrettyFormat are
		// replaced with four spaces for the PDF text.
		String jsonStr = JSON.toJSONString(inputData, new SerializerFeature[] { SerializerFeature.PrettyFormat,
				SerializerFeature.WriteMapNullValue }).replaceAll("\t", "    ");
		// Falls back to an empty pair of braces so the section is never blank.
		if(StringUtil.isEmpty(jsonStr)) {
			jsonStr = "{\n}";
		}
		addContent(jsonStr, 14, Element.ALIGN_LEFT);
	}

	public static boolean hasFilter(DynamicObject api) {
		return !CollectionUtils.isEmpty(api.getDynamicObjectCollection(FILTER_ENTRIES));
	}

	/**
	 * Turns flat dotted field paths into a nested map, with leaf fields set to 1 and each level
	 * below a map, skipping rows whose type starts with ENTRIES. Example: fields name, entry.qty,
	 * entry.sub.price and entry.sub.code give {name:1, entry:{qty:1, sub:{price:1, code:1}}}.
	 */
	public static void existInputsOrOutputs(DynamicObjectCollection inputs, Map<String, Object> requires, String dataType, String field) {
		// A supplier is used because a stream can be consumed only once and the rows are streamed
		// twice.
		Supplier<Stream<DynamicObject>> supplier = () -> inputs.stream()
				.filter(it -> !isEntries(it.getString(dataType)));
		// 无层级字段
		Set<String> rootSet = supplier.get().filter(it -> !it.getString(field).contains("."))
				.map(it -> it.getString(field)).collect(Collectors.toSet());
		// Top-level plain fields become leaves with the marker value 1.
		rootSet.forEach(it -> requires.put(it, 1));
		// 有层级字段
		Map<String, Set<String>> nodeMap = supplier.get().filter(it -> it.getString(field).contains("."))
				.collect(Collectors.groupingBy(it -> {
					String inputField = it.getString(field);
					return inputField.substring(0, inputField.lastIndexOf('.'));
				}, Collectors.mapping(it -> {
					String inputField = it.getString(field);
					return inputField.substring(inputField.lastIndexOf('.') + 1);
				}, Collectors.toSet())));
		// Takes the parent paths without a dot as the first level; in the example only entry.
		Map<String, Set<String>> firstEntitySet = getEntityChild(null, nodeMap);
		for (Map.Entry<String, Set<String>> entry : firstEntitySet.entrySet()) {
			Map<String, Set<String>> childMap = getEntityChild(entry.getKey(), nodeMap);
			Map<String, Object> value = getNode(entry.getKey(), childMap, nodeMap);
			// Leaf names are added only where no nested map already uses the same key, so a child
			// level always wins over a leaf of the same name.
			value.putAll(entry.getValue().stream().filter(it -> !value.containsKey(it))
					.collect(Collectors.toMap(it -> it, it -> 1)));
			// A top-level key that is also a plain root field is overwritten here by its nested
			// map.
			requires.put(entry.getKey(), value);
		}
	}

	/**
	 * Recursively builds the map for each child level under parent, using the full dotted prefix
	 * to find that child's own children in nodeMap. In the example, parent entry with child sub
	 * gives prefix entry.sub, which has no children, so sub becomes {price:1, code:1}.
	 */
	public static Map<String, Object> getNode(String parent, Map<String, Set<String>> childMap, Map<String, Set<String>> nodeMap) {
		Map<String, Object> map = new HashMap<>(childMap.size());
		for (Map.Entry<String, Set<String>> entry : childMap.entrySet()) {
			String prefix = parent + "." + entry.getKey();
			Map<String, Set<String>> nextMap = getEntityChild(prefix, nodeMap);
			Map<String, Object> value = getNode(prefix, nextMap, nodeMap);
			value.putAll(entry.getValue().stream().filter(it -> !value.containsKey(it))
					.collect(Collectors.toMap(it -> it, it -> 1)));
			map.put(entry.getKey(), value);
		}
		return map;
	}

	/**
	 * Selects the nodeMap entries exactly one level below parent, keyed by their last segment;
	 * with a null parent it selects the keys that contain no dot. Example: parent entry picks
	 * entry.sub as sub but not entry.sub.x.
	 */
	public static Map<String, Set<String>> getEntityChild(String parent, Map<String, Set<String>> nodeMap) {
		Map<String, Set<String>> map = new HashMap<>();
		boolean isFirst = parent == null;
		for (Map.Entry<String, Set<String>> entry : nodeMap.entrySet()) {
			if (isFirst) {
				// 首次, 第一层级
				if (!entry.getKey().contains(".")) {
					map.put(entry.getKey(), entry.getValue());
				}
				continue;
			}
			String path = parent + ".";
			if (entry.getKey().startsWith(path) && !entry.getKey().replaceFirst(path, "").contains(".")) {
				map.put(entry.getKey().substring(entry.getKey().lastIndexOf('.') + 1), entry.getValue());
			}
		}
		return map;
	}

	/**
	 * Marks every metadata property except ENTRIES rows as a leaf, for the case where the api
	 * declares no inputs.
	 */
	private void emptyInputs(Map<String, Object> requires) {
		DynamicObjectCollection props = meta.getDynamicObjectCollection(META_ENTRY_ENTITY);
		for (DynamicObject prop : props) {
			String dataType = prop.getString(DATA_TYPE_STR);
			if (ENTRIES_TYPE.equals(dataType)) {
				continue;
			}
			requires.put(prop.getString(PROP_NAME_STR), 1);
		}
	}

	/**
	 * QUERY, SQL_EXECUTE_R and EXECUTE show a data sample; any other operation gets the fixed
	 * save-style response.
	 */
	private void addOutputJsonExample() throws DocumentException {
		addContent(ResManager.loadKDString("返回结果JSON示例：", "MetaApiDocBuilder_2", "isc-iscb-platform-core", new Object[0]),
				16, Element.ALIGN_LEFT);
		String jsonStr = "{\n}";
		DynamicObjectCollection outputs = api.getDynamicObjectCollection("outputs");
		String operation = api.getString(OPERATION);
		if (QUERY_OPER.equals(operation) || "SQL_EXECUTE_R".equals(operation) || EXECUTE.equals(operation)) {
			if (outputs.isEmpty()) {
				// With no declared outputs the sample comes from the whole metadata schema, except
				// for EXECUTE, which keeps the empty braces.
				jsonStr = generateDefaultOutputJsonSample(jsonStr, operation);
			} else {
				jsonStr = generateOutputJsonExample(outputs, operation);
			}
		} else {
			jsonStr = generateOutputJsonOfSave();
		}
		addContent(jsonStr, 14, Element.ALIGN_LEFT);
	}

	/**
	 * Builds a response whose data holds id as null and an empty type; LinkedHashMap keeps data
	 * first and WriteMapNullValue keeps id visible.
	 */
	private String generateOutputJsonOfSave() {
		Map<String, Object> data = new LinkedHashMap<>(12);
		data.put("id", null);
		data.put("type", "");
		Map<String, Object> output = new LinkedHashMap<>(12);
		output.put("data", data);
		IscApiUtil.setOutputByVersion(output, api);
		String jsonStr = JSON.toJSONString(output, new SerializerFeature[] { SerializerFeature.PrettyFormat,
				SerializerFeature.WriteMapNullValue }).replaceAll("\t", "    ");
		return jsonStr;
	}

	private String generateDefaultOutputJsonSample(String jsonStr, String operation) {

		if (!EXECUTE.equals(operation)) {
			jsonStr = JsonSampleUtil.toJsonString(meta.getLong("id")).replaceAll("\t", "    ");
		}
		return jsonStr;
	}

	/**
	 * Builds the nested field map from the declared outputs, has JsonSampleUtil fill it, and then
	 * adds any top-level key the sample lacks, so every declared field appears.
	 */
	private String generateOutputJsonExample(DynamicObjectCollection outputs, String operation) {
		Object outData;
		Map<String, Object> requires = new HashMap<>();
		// Output rows use the output column names for type and path.
		existInputsOrOutputs(outputs, requires, "output_data_type", "output_field");
		if(EXECUTE.equals(operation)) {
			JSONObject data = JsonSampleUtil.toJSONObjectResult(meta.getLong("id"), requires);
			requires.forEach((k, v) -> {
				if(!data.containsKey(k)) {
					data.put(k, v);
				}
			});
			outData = data;
		}else {
			JSONObject data = JsonSampleUtil.toJSONObject(meta.getLong("id"), requires);
			requires.forEach((k, v) -> {
				if(!data.containsKey(k)) {
					data.put(k, v);
				}
			});
			outData = data;
		}
		Map<String, Object> output = buildOutputData(outData);
		String jsonStr = JSON.toJSONString(output, new SerializerFeature[] { SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue }).replaceAll("\t", "    ");
		return jsonStr;
	}

	/**
	 * Puts the sample under data, then passes the map and the api to IscApiUtil.setOutputByVersion
	 * before serialising.
	 */
	private Map<String, Object> buildOutputData(Object outData) {
		Map<String, Object> output = new LinkedHashMap<>();
		output.put("data", outData);
		IscApiUtil.setOutputByVersion(output, api);
		return output;
	}

	/**
	 * Closes the document before its stream, since closing the document writes the remaining PDF
	 * content through the writer. Each failure is only logged so that an exception from build is
	 * not replaced.
	 */
	private void closeFile() {
		if (pdf != null) {
			try {
				pdf.close();
			} catch (Exception ex) {
				logger.warn("close file catch err :", ex);
			}
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				logger.warn("close file catch err :", e);
			}
		}
	}

	/**
	 * Creates a temporary file, binds an A4 document to a stream on it, and opens the document,
	 * which must happen before any content is added.
	 */
	private void preparePdfFile() throws DocumentException {
		File file = DocFileUtil.newTempFile();
		filePath = file.getAbsolutePath();
		out = newOutputStream(file);
		pdf = new Document(PageSize.A4);
		PdfWriter.getInstance(pdf, out);
		pdf.open();
	}

	/**
	 * Converts the checked IOException into the platform's output writer error.
	 */
	private OutputStream newOutputStream(File file) {
		try {
			return Files.newOutputStream(file.toPath());
		} catch (IOException e) {
			throw CommonError.OUTPUT_WRITER_FAILURE.wrap(e);
		}
	}

	/**
	 * 1.主要信息
	 */
	private void buildMainInfoTable() throws DocumentException {
		// The order of these calls is the order of the sections on the first page.
		addTitle();
		addURL();
		addMethod();
		addContentType();
	}

	/**
	 * 2.构造输入参数表格
	 */
	private void buildInputTable(Map<Pair<String, String>, String> refObjs) throws DocumentException {
		addContent(ResManager.loadKDString("请求参数：", "MetaApiDocBuilder_3", "isc-iscb-platform-core", new Object[0]),
				16, Element.ALIGN_LEFT);

		Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
		DynamicObjectCollection inputs = api.getDynamicObjectCollection("inputs");
		if (inputs.isEmpty()) {
			if (!EXECUTE.equals(api.getString(OPERATION))) {
				// With no declared inputs the table is built from the metadata properties, keyed
				// by property name.
				DynamicObjectCollection list = meta.getDynamicObjectCollection(META_ENTRY_ENTITY);
				setTable(list, font, PROP_NAME_STR, ApiToXmlUtil.isInput(PROP_NAME_STR), refObjs);
			}
		} else {
			setTable(inputs, font, INPUT_FIELD_STR, ApiToXmlUtil.isInput(INPUT_FIELD_STR), refObjs);
		}
	}

	/**
	 * Adds one table row per entry of requires, depth-first, and returns the last row number used
	 * so that numbering continues after nested levels. Example: with ik 0, a root leaf becomes row
	 * 1, a map becomes row 2 and its two children rows 3 and 4, and the next sibling row 5. The
	 * order follows the map's iteration order.
	 */
	protected int setInputColum(PdfPTable table, Font font, String parent, Map<String, Object> requires, Map<String, ApiToXmlPropStruct> apiStruct, Map<Pair<String, String>, String> inputRefObjs, int ik, int deep) {
		int line = 0;
		// 递归设置表格属性
		for (Map.Entry<String, Object> entry : requires.entrySet()) {
			String fieldName = parent == null ? entry.getKey() : parent + '.' + entry.getKey();
			// A path without a struct entry still gets a row, with a bare struct carrying only its
			// name.
			ApiToXmlPropStruct apiToXmlPropStruct = apiStruct.get(fieldName) == null ? new ApiToXmlPropStruct(fieldName, null, null) : apiStruct.get(fieldName);
			// A leaf whose declared type is a reference gets its description set through setDesc
			// before the row is written.
			if (entry.getValue() instanceof Integer && ApiToXmlUtil.isRef(apiStruct.get(fieldName).getDataType())) {
				apiStruct.get(fieldName).setDesc();
			}
			setInput(table, font, apiToXmlPropStruct, inputRefObjs, ++ik, deep, line++, requires.size());
			if (entry.getValue() instanceof Map) {
				// The child level is drawn one depth deeper; deep is restored afterwards so later
				// siblings keep their own indentation.
				ik = setInputColum(table, font, fieldName, (Map) entry.getValue(), apiStruct, inputRefObjs, ik, ++deep);
				deep--;
			}
		}
		return ik;
	}

	/**
	 * setApiStruct must run before existPuts because it fills supplier with the non-ENTRIES rows
	 * that existPuts turns into the nested field map. The isInput flag picks the request or the
	 * response table layout.
	 */
	protected void setTable(DynamicObjectCollection params, Font font, String field, boolean isInput, Map<Pair<String, String>, String> inputRefObjs) throws DocumentException {
		List<DynamicObject> supplier = new ArrayList<>();
		Map<String, ApiToXmlPropStruct> apiStruct = setApiStruct(params, isInput, supplier);
		Map<String, Object> requires = ApiToXmlUtil.existPuts(meta, field, supplier);
		if (isInput) {
			PdfPTable tableWithHeader;
			// Query apis use a header without the two extra flag columns that setInput also skips.
			tableWithHeader = isQueryType ? QueryInputParamFormatter.INSTANCE.getTableWithHeader() :
				  InputParamFormatter.INSTANCE.getTableWithHeader();
			setInputColum(tableWithHeader, font, null, requires, apiStruct, inputRefObjs, 0, 0);
			pdf.add(tableWithHeader);
		} else {
			PdfPTable tableWithHeader = OutputParamFormatter.INSTANCE.getTableWithHeader();
			setOutputColum(tableWithHeader, font, null, requires, apiStruct, inputRefObjs, 0, 0);
			pdf.add(tableWithHeader);
		}
	}

	/**
	 * Mirrors setInputColum for the response table: the same depth-first numbering and
	 * indentation, with setOutput writing the rows.
	 */
	protected int setOutputColum(PdfPTable table, Font font, String parent, Map<String, Object> requires, Map<String, ApiToXmlPropStruct> apiStruct, Map<Pair<String, String>, String> inputRefObjs, int ik, int deep) {
		int line = 0;
		// 递归设置表格属性
		for (Map.Entry<String, Object> entry : requires.entrySet()) {
			String fieldName = parent == null ? entry.getKey() : parent + '.' + entry.getKey();
			ApiToXmlPropStruct apiToXmlPropStruct = apiStruct.get(fieldName) == null ? new ApiToXmlPropStruct(fieldName,null,null) : apiStruct.get(fieldName);
			if (entry.getValue() instanceof Integer && ApiToXmlUtil.isRef(apiStruct.get(fieldName).getDataType())) {
				apiStruct.get(fieldName).setDesc();
			}
			setOutput(table, font, apiToXmlPropStruct, ++ik, inputRefObjs, deep, line++, requires.size());
			if (entry.getValue() instanceof Map) {
				ik = setOutputColum(table, font, fieldName, (Map) entry.getValue(), apiStruct, inputRefObjs, ik, ++deep);
				deep--;
			}
		}
		return ik;
	}

	/**
	 * Writes four cells: row number, indented name, description and type. An empty description
	 * falls back to the metadata property label, and the type cell may become an enum link.
	 */
	public void setOutput(PdfPTable table, Font font, ApiToXmlPropStruct it, int ik, Map<Pair<String, String>, String> inputRefObjs, int deep, int line, int size) {
		addCell(table,  font, String.valueOf(ik), Element.ALIGN_CENTER);
		addCell(table,  font, ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + ApiToXmlUtil.formatName(meta, it.getName()), Element.ALIGN_LEFT);
		String desc = CommonUtil.isEmpty(it.getDesc()) ? ApiToXmlUtil.getProperty(meta, it.getName(), PROP_LABEL) : it.getDesc();
		addCell(table,  font, ApiToXmlUtil.formatDesc(desc), Element.ALIGN_LEFT);

		String type = getType(it);
		handleTypeCell(table, font, type, it.getName(), inputRefObjs);
	}

	/**
	 * Maps each row's field path to its struct and collects the non-ENTRIES rows into supplier for
	 * the nested field map.
	 */
	private Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection puts, boolean isInput, List<DynamicObject> supplier) {
		Map<String, ApiToXmlPropStruct> apiStruct = new HashMap<>(puts.size());
		if (isInput) {
			setInputApiStruct(puts, apiStruct, supplier);
		} else {
			setOutputApiStruct(puts, apiStruct, supplier);
		}
		return apiStruct;
	}

	/**
	 * The same method reads either the api's own input rows or the metadata property rows. Which
	 * column names it reads depends on whether the api declares any inputs, not on the collection
	 * passed in.
	 */
	protected void setInputApiStruct(DynamicObjectCollection inputs,  Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
		for (DynamicObject it : inputs) {
			if (!api.getDynamicObjectCollection("inputs").isEmpty()) {
				String inputField = it.getString(INPUT_FIELD_STR);
				String type = it.getString(INPUT_DATA_TYPE_STR);
				String inputDescription = it.getString("input_description");
				Boolean pk = it.getBoolean("input_is_pk");
				Boolean need = it.getBoolean("input_is_required");
				Boolean jk = it.getBoolean("input_is_judge_key");
				// For api inputs, the three flags come from the primary-key, required and
				// judge-key columns.
				apiStruct.put(inputField, new ApiToXmlPropStruct(inputField, type, inputDescription, pk, need, jk));
				if (!ApiToXmlUtil.isEntries(type)) {
					supplier.add(it);
				}
			} else {
				String propName = it.getString(PROP_NAME_STR);
				String type = it.getString(DATA_TYPE_STR);
				String propLabel = it.getString(PROP_LABEL);
				Boolean pk = it.getBoolean("is_primary_key");
				Boolean need = it.getBoolean("required");
				Boolean jk = it.getBoolean("prop_customize");
				// For metadata properties, the flags come from is_primary_key, required and
				// prop_customize.
				apiStruct.put(propName, new ApiToXmlPropStruct(propName, type, propLabel, pk, need, jk));
				if (!ApiToXmlUtil.isEntries(type)) {
					supplier.add(it);
				}
			}
		}
	}

	/**
	 * Output rows carry only path, type and description; they have no flag columns.
	 */
	protected void setOutputApiStruct(DynamicObjectCollection outputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
		for (DynamicObject it : outputs) {
			String outputField = it.getString(OUTPUT_FIELD_STR);
			String type = it.getString(OUTPUT_DATA_TYPE_STR);
			String outputDescription = it.getString("output_description");
			apiStruct.put(outputField, new ApiToXmlPropStruct(outputField, type, outputDescription));
			if (!ApiToXmlUtil.isEntries(type)) {
				supplier.add(it);
			}
		}
	}

	/**
	 * The response table is always drawn from the declared outputs, keyed by the output field
	 * column.
	 */
	private void buildOutputTable(Map<Pair<String, String>, String> refObjs) throws DocumentException {
		addContent(ResManager.loadKDString("返回结果字段说明：", "MetaApiDocBuilder_4", "isc-iscb-platform-core",
				new Object[0]), 16, Element.ALIGN_LEFT);
		Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
		DynamicObjectCollection params = api.getDynamicObjectCollection("outputs");
		setTable(params, font, OUTPUT_FIELD_STR, ApiToXmlUtil.isInput(OUTPUT_FIELD_STR), refObjs);
	}

	/**
	 * 4.扩展输出参数的子结构信息（枚举类型的数据结构，长数据类型定义）
	 */
	private void appendExtendOutputInfo(Font font, Map<Pair<String, String>, String> outputRefObjs)
			throws DocumentException {
		// For each recorded enum, writes a heading that is the link target for its type cell, then
		// the enum's value table. The loop ends at the first schema number that has no metadata
		// record in the api's group.
		for (Map.Entry<Pair<String, String>, String> map : outputRefObjs.entrySet()) {
			DynamicObject metaObj = getMeta(map.getValue());
			if (metaObj == null) {
				return;
			}
			// The destination name is the schema number, matching the local goto set in
			// addCellLink.
			addLinkDest(map.getKey().getB() + "(" + map.getValue() + ")", map.getValue());
			if (ENUM_TYPE.equals(map.getKey().getB())) {
				buildEnumTableByMeta(metaObj, font);
			}
		}
	}

	/**
	 * Finds the metadata by number within the api's group, loading only the id first and then the
	 * full record.
	 */
	private DynamicObject getMeta(String number) {
		QFilter qFilter = new QFilter("group", "=", api.getLong("group_id")).and("number", "=", number);
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(META_ENTITY, "id", new QFilter[]{qFilter});
		if (obj != null) {
			return BusinessDataServiceHelper.loadSingle(obj.getLong("id"), META_ENTITY);
		}
		return null;
	}

	/**
	 * Writes one row per constant: index, value, label and remark.
	 */
	private void buildEnumTableByMeta(DynamicObject enumObj, Font cellFont) throws DocumentException {
		PdfPTable tableWithHeader = EnumParamFormatter.INSTANCE.getTableWithHeader();
		if (enumObj != null) {
			DynamicObjectCollection list = enumObj.getDynamicObjectCollection("consts_entryentity");
			for (DynamicObject item : list) {
				appendEnumPropFromMeta(tableWithHeader, item, cellFont);
			}
			pdf.add(tableWithHeader);
		} else {
			throw new IscBizException(
					ResManager.loadKDString("枚举对象为空", "MetaApiDocBuilder_5", "isc-iscb-platform-core", new Object[0]));
		}
	}

	private static boolean isEntries(String type) {
		return type != null && type.startsWith(ENTRIES_TYPE);
	}

	private void appendEnumPropFromMeta(PdfPTable table, DynamicObject item, Font font) {
		addCell(table, font, item.getString("const_index"), Element.ALIGN_CENTER);
		addCell(table, font, item.getString("const_value"), Element.ALIGN_LEFT);
		addCell(table, font, item.getString("const_label"), Element.ALIGN_LEFT);
		addCell(table, font, item.getString("const_remark"), Element.ALIGN_LEFT);
	}

	/**
	 * Splits an ENUM type into its schema for the link and the appendix. Example: ENUM(color)
	 * gives index 4 for the parenthesis, schema color, and key (name, ENUM). The same name and
	 * type prefix map to a single entry, so a later schema replaces an earlier one.
	 */
	private void handleTypeCell(PdfPTable table, Font font, String type, String name, Map<Pair<String, String>, String> inputRefObjs) {
		if (type != null && type.startsWith(ENUM_TYPE)) {
			int i = type.indexOf('(');
			String schema = type.substring(i + 1, type.length() - 1);
			addCellLink(table, font, type, schema);
			inputRefObjs.put(new Pair<>(name, type.substring(0, i)), schema);
		} else {
			addCell(table, font, type, Element.ALIGN_LEFT);
		}
	}

	private void setInput(PdfPTable table, Font font, ApiToXmlPropStruct it, Map<Pair<String, String>, String> inputRefObjs, int ik, int deep, int line, int size) {
		addCell(table, font, String.valueOf(ik), Element.ALIGN_CENTER);
		addCell(table, font, ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + ApiToXmlUtil.formatName(meta, it.getName()), Element.ALIGN_LEFT);
		String desc = CommonUtil.isEmpty(it.getDesc()) ? ApiToXmlUtil.getProperty(meta, it.getName(), PROP_LABEL) : it.getDesc();
		addCell(table, font, ApiToXmlUtil.formatDesc(desc), Element.ALIGN_LEFT);
		String type = getType(it);
		handleTypeCell(table, font, type, it.getName(), inputRefObjs);
		addCell(table, font, it.isTrueOne() ? "Y" : "", Element.ALIGN_CENTER);
		if (!isQueryType) {
			addCell(table, font, it.isTrueTwo() ? "Y" : "", Element.ALIGN_CENTER);
			addCell(table, font, it.isTrueThree() ? "Y" : "", Element.ALIGN_CENTER);
		}
	}

	/**
	 * Uses the row's type, or the metadata data_type when the row has none. A bare ENUM gets its
	 * data_schema appended in parentheses so handleTypeCell can read it back.
	 */
	private String getType(ApiToXmlPropStruct it) {
		String type = CommonUtil.isEmpty(it.getDataType()) ? ApiToXmlUtil.getProperty(meta, it.getName(), DATA_TYPE_STR) : it.getDataType();
		// 枚举类型特殊处理
		if (ENUM_TYPE.equals(type)) {
			type = type + '(' + ApiToXmlUtil.getProperty(meta, it.getName(), "data_schema") + ')';
		}
		return type;
	}

	/**
	 * Adds one bordered, padded, vertically centred cell; the table places cells row by row
	 * according to its column count.
	 */
	private void addCell(PdfPTable table, Font font, String text, int align) {
		PdfPCell cell = new PdfPCell();
		cell.setBorderWidth(0.25f);
		cell.setPadding(3);
		cell.setRowspan(1);
		cell.setColspan(1);
		cell.setHorizontalAlignment(align);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		Phrase phrase = new Phrase();
		phrase.setFont(font);
		phrase.add(text);
		cell.setPhrase(phrase);
		table.addCell(cell);
	}

	/**
	 * Like addCell, but the text is a blue internal link whose target is the schema's destination
	 * in the enum appendix.
	 */
	private void addCellLink(PdfPTable table, Font font, String text, String schema) {
		PdfPCell cell = new PdfPCell();
		cell.setBorderWidth(0.25f);
		cell.setPadding(3);
		cell.setRowspan(1);
		cell.setColspan(1);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		Phrase phrase = new Phrase();
		phrase.setFont(font);
		Chunk dest = new Chunk(text,
				DocFileUtil.getSpecificFont(10, Font.NORMAL, Color.BLUE)).setLocalGoto(schema);
		phrase.add(dest);
		cell.setPhrase(phrase);
		table.addCell(cell);
	}

	/**
	 * 请求头部（content-type）
	 */
	private void addContentType() throws DocumentException {
		addContent(
				ResManager.loadKDString("请求头部：", "MetaApiDocBuilder_6", "isc-iscb-platform-core", new Object[0]),
				16,
				Element.ALIGN_LEFT
		);
		Element table = DocFileUtil.getRequestHeaderTable(12, 12);
		pdf.add(table);
		addContent(
				"获取token详见：https://developer.example/docs/token",
				14,
				Element.ALIGN_LEFT
		);
	}

	/**
	 * 请求方法
	 */
	private void addMethod() throws DocumentException {
		addContent(ResManager.loadKDString("调用方法：POST", "MetaApiDocBuilder_7", "isc-iscb-platform-core",
				new Object[0]), 16, Element.ALIGN_LEFT);
	}

	/**
	 * Url地址
	 */
	private void addURL() throws DocumentException {
		String urlNew;
		// Version 2 apis use the route path, others the app path; both end with the classification
		// prefix and the api number.
		if (ApiUtil.isVersion2Api(api)) {
			urlNew = "URL:/kapi/v2/iscb/route/";
		} else {
			urlNew = "URL：/kapi/app/iscb/";
		}
		urlNew += ApiClassify.getPrefix("isc_apic_by_meta_schema") + api.get("number");
		// Apis that require authentication show a caller query parameter placeholder.
		if (api.getBoolean("auth_required")) {
			urlNew += "?caller={{caller}}";
		}
		addContent(urlNew, 16, Element.ALIGN_LEFT);
	}

	/**
	 * 标题
	 */
	private void addTitle() throws DocumentException {
		addContent(api.getString("name"), 18, Element.ALIGN_CENTER);
	}

	/**
	 * Every text block is a paragraph with the given size and alignment and 10 points of space
	 * after it.
	 */
	private void addContent(String content, float size, int alignType) throws DocumentException {
		Paragraph p = new Paragraph();
		p.setFont(DocFileUtil.getSpecificFont(size, Font.NORMAL));
		p.add(content);
		p.setSpacingAfter(10);
		p.setAlignment(alignType);
		pdf.add(p);
	}

	/**
	 * Only 1 point of space follows, so the enum table sits directly under its link target
	 * heading.
	 */
	private void addLinkDest(String content, String schema) throws DocumentException {
		Paragraph p = new Paragraph();
		p.setFont(DocFileUtil.getSpecificFont(12, Font.NORMAL));
		Chunk dest = new Chunk(content, DocFileUtil.getSpecificFont(12, Font.NORMAL)).setLocalDestination(schema);
		p.add(dest);
		p.setSpacingAfter(1);
		p.setAlignment(Element.ALIGN_LEFT);
		pdf.add(p);
	}
}
