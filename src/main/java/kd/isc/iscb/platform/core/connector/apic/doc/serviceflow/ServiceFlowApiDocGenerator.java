/*
 * Writes the API document for a service flow into a shared iText PDF Document. It appends, in
 * order, a centred title, the call URL, the HTTP method, the request header section, an input
 * parameter table, an output table and JSON samples. Parameter rows come from the input and output
 * variables of the released flow, plus fields of any metadata schema those variables reference.
 * Every helper appends straight to pdf, so the order of calls in generatePdf and addOutputSample
 * is the order of content in the file. Whether the API is asynchronous changes the output table
 * and decides whether query-table and query-sample sections appear.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.serviceflow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.openapi.v2.IscApiUtil;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PdfGenerator;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;

public class ServiceFlowApiDocGenerator implements PdfGenerator {

	private static final String SUCCESS = "success";
	/**
	 * Relative widths for the five table columns: sequence, field, description, data type and
	 * multi-value. The array must keep exactly five entries to match new PdfPTable(5). For
	 * example, the sequence column gets 12 of 177 units, about 6.8% of the page width.
	 */
	private final static float[] TABLEWIDTH = new float[] { 12f, 70f, 50f, 25f, 20f };
	private final DynamicObject sfApi;
	private final ApiInfo apiInfo;
	/**
	 * Target document for every paragraph and table this class writes. Content appears in the
	 * order the add methods run.
	 */
	protected Document pdf;

	public ServiceFlowApiDocGenerator(Document pdf, DynamicObject sfApi, ApiInfo apiInfo) {
		this.pdf = pdf;
		this.sfApi = sfApi;
		this.apiInfo = apiInfo;
	}
	
	/**
	 * Puts one sample entry for var into input under the variable's name. A variant-typed variable
	 * gets ApiToXmlUtil.getMap() and any other variable gets defaultValue. An array variable gets
	 * a one-element list wrapping that value. For example, an array string variable named codes
	 * with default "A" yields codes: ["A"]. The cast requires var to be a VariableImpl.
	 */
	public static void setSampleStructByIsVariant(Map<String, Object> input, Variable var, String defaultValue){
		boolean isVariant = ApiToXmlUtil.isVariant(var.getType().toString());
		if (!((VariableImpl) var).isArray()) {
			if(isVariant){
				input.put(var.getName(), ApiToXmlUtil.getMap());
			}else{
				input.put(var.getName(), defaultValue);
			}
		}else{
			List<Object> list = new ArrayList<>(1);
			if(isVariant){
				list.add(ApiToXmlUtil.getMap());
			}else{
				list.add(defaultValue);
			}
			input.put(var.getName(), list);
		}
	}

	@Override
	public void generatePdf() {
		try{
			addBasic();
			addInput();
			addOutput();
			addSample();
		}catch(DocumentException e){
			throw ApicError.PDF_WRITER_ERROR.wrap(e);
		}
	}

	private void addBasic() throws DocumentException {
		addTitle(); // 标题
		addurl();
		addMethod();
		addContentType();
	}

	private void addTitle() throws DocumentException {
		BaseFont baseFont = DocFileUtil.getBaseFont();
		Font font = new Font(baseFont, 16, Font.NORMAL);
		addText(sfApi.getString("name"), font, Paragraph.ALIGN_CENTER);
	}

	private void addContentType() throws DocumentException {
		addNormalText(ResManager.loadKDString("请求头部：", "ServiceFlowApiDocGenerator_0", "isc-iscb-platform-core"));
		Element table = DocFileUtil.getRequestHeaderTable(12, 12);
		pdf.add(table);
		addNormalText("获取token详见：https://docs.example/index/docsNew/token-guide");
	}

	private void addMethod() throws DocumentException {
		addNormalText(apiInfo.getMethod());
	}

	/**
	 * Builds the call line from ApiInfo.getNewUrl. It appends a caller placeholder query only when
	 * the API record has auth_required set. For asynchronous APIs it adds a second line with the
	 * URL used to query results.
	 */
	private void addurl() throws DocumentException {
		String url = String.format(ResManager.loadKDString("API调用:%s", "ServiceFlowApiDocGenerator_29", "isc-iscb-platform-core"),
				apiInfo.getNewUrl(sfApi));
		if (sfApi.getBoolean("auth_required")) {
			url += "?caller={{caller}}";
		}
		addNormalText(url);
		if (sfApi.getBoolean("asyn")) {
			addNormalText(ResManager.loadKDString("结果查询URL:/kapi/app/iscb/SFApiOutputDispatcher", "ServiceFlowApiDocGenerator_30", "isc-iscb-platform-core"));
		}
	}

	private void addInput() throws DocumentException {
		// The released flow version is resolved from the API's service_flow_id each time. The
		// table therefore reflects that released version, not any draft.
		long flowId = ServiceFlowParser.findReleasedFlowId(sfApi.getLong("service_flow_id"));
		List<? extends Variable> variables = ServiceFlowParser.getFlow(flowId).getInputVariables();
		// With no input variables, neither the input title nor a table is written.
		if (CollectionUtils.isEmpty(variables)) {
			return;
		}
		addInputAndOutputTitle(ResManager.loadKDString("输入：（备注：输入的集成对象是map结构，分录是list结构，集成对象内输入参数可按实际需求填写）", "ServiceFlowApiDocGenerator_3", "isc-iscb-platform-core"));
		PdfPTable table = createHeader();
		// index is the running sequence number shared with nested rows so numbering never
		// restarts. line is the variable's position among its siblings, used for the tree indent.
		int index = 0;
		int line = 0;
		Font font = DocFileUtil.getSpecificFont(12f, Font.NORMAL);
		for (Variable var : variables) {
			index = setTableByVariable(table, index, font, var, line++, 0, variables.size());
			// Variant-typed variables are followed directly by their schema fields at depth 1, so
			// nested rows sit under their parent row.
			if (ApiToXmlUtil.isVariant(D.s(var.getType()))) {
				index = addInputOfVariant(table, index, font, var);
			}
		}
		pdf.add(table);
	}

	private int addInputOfVariant(PdfPTable table, int index, Font font, Variable var) {
		// Only variables whose define attribute has category isc_metadata_schema are expanded. The
		// schema record is loaded by the id held in define.type. For any other category no rows
		// are added and index is returned unchanged.
		Map<String, Object> varDefine = (Map<String, Object>) var.getAttribute("define");
		if ("isc_metadata_schema".equalsIgnoreCase(D.s(varDefine.get("category")))) {
			DynamicObject item = BusinessDataServiceHelper.loadSingle(D.s(varDefine.get("type")), "isc_metadata_schema");
			return setTableByMeta(table, index, font, item, 1);
		}
		return index;
	}

	/**
	 * Writes one five-cell row for a flow variable and returns the incremented index. The name
	 * cell is prefixed from ApiToXmlUtil using depth, position and sibling count to draw the
	 * indent. The multi-value cell shows Y only for array variables.
	 */
	private int setTableByVariable(PdfPTable table, int index, Font font, Variable var, int line, int deep, int size) {
		++index;
		addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
		addCell(table, font, ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + var.getName(), Element.ALIGN_LEFT);
		addCell(table, font, var.getTitle(), Element.ALIGN_LEFT);
		addCell(table, font, ApiToXmlUtil.translateType(D.s(var.getType())), Element.ALIGN_LEFT);
		addCell(table, font, ((VariableImpl) var).isArray() ? "Y" : "", Element.ALIGN_LEFT);
		return index;
	}

	/**
	 * Emits a row for each field in the schema's prop_entryentity at the given depth. For an
	 * entries-typed field, it looks up the referenced sub-schema and emits that schema's fields at
	 * depth+1. The sub-schema's own fields are not checked for further entries, so at most one
	 * nested level is shown. The running index is threaded through and returned.
	 */
	private int setTableByMeta(PdfPTable table, int index, Font font, DynamicObject meta, int deep) {
		DynamicObjectCollection list = meta.getDynamicObjectCollection("prop_entryentity");
		int l = 0;
		for (DynamicObject metaEntry : list) {
			index = setTableColum(table, index, font, metaEntry, l++, deep, list.size());
			if (ApiToXmlUtil.isEntries(metaEntry.getString("data_type"))) {
				DynamicObject metaEntries = JsonSampleUtil.findMetaByDataSchema(meta, metaEntry.getString("data_schema"));
				DynamicObjectCollection entryList = metaEntries.getDynamicObjectCollection("prop_entryentity");
				int line = 0;
				for (DynamicObject entry : entryList) {
					index = setTableColum(table, index, font, entry, line++, deep + 1, entryList.size());
				}
			}
		}
		return index;
	}

	/**
	 * Same row layout as setTableByVariable, but the values come from a schema field record. The
	 * multi-value cell is passed null.
	 */
	private int setTableColum(PdfPTable table, int index, Font font, DynamicObject entry, int line, int deep, int size) {
		++index;
		addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
		addCell(table, font, ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + entry.getString("prop_name"), Element.ALIGN_LEFT);
		addCell(table, font, entry.getString("prop_label"), Element.ALIGN_LEFT);
		addCell(table, font, ApiToXmlUtil.translateType(entry.getString("data_type")), Element.ALIGN_LEFT);
		addCell(table, font, null, Element.ALIGN_LEFT);
		return index;
	}

	private void addOutput() throws DocumentException {
		// An asynchronous API returns only a flow instance id, so its table has a single id row. A
		// synchronous API gets the id row, the output row and the flow's output variables.
		boolean asyn = sfApi.getBoolean("asyn");
		if (asyn) {
			addInputAndOutputTitle(ResManager.loadKDString("输出流程实例id", "ServiceFlowApiDocGenerator_4", "isc-iscb-platform-core"));
			PdfPTable table = getAsynOutputPdfPTable();
			pdf.add(table);
		} else {
			PdfPTable table = getSyncOutputPdfPTable();
			pdf.add(table);
		}
	}

	/**
	 * Result-query output table: four fixed rows (id, number, state, output). After them come the
	 * flow's output variables, numbered from 5 and indented beneath the output row.
	 */
	private void addQueryOutputTable() throws DocumentException {
		addInputAndOutputTitle(ResManager.loadKDString("查询结果输出：", "ServiceFlowApiDocGenerator_5", "isc-iscb-platform-core"));
		PdfPTable table = createHeader();
		int index = 0;
		Font font = DocFileUtil.getSpecificFont(12f, Font.NORMAL);
		// index:1
		++index;
		addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
		addCell(table, font, "id", Element.ALIGN_LEFT); // 字段
		addCell(table, font, ResManager.loadKDString("流程实例id", "ServiceFlowApiDocGenerator_6", "isc-iscb-platform-core"), Element.ALIGN_LEFT); // 描述
		addCell(table, font, ResManager.loadKDString("长整数", "ServiceFlowApiDocGenerator_7", "isc-iscb-platform-core"), Element.ALIGN_LEFT); // 数据类型
		addCell(table, font, "", Element.ALIGN_LEFT); // 是否多值
		// index:2
		++index;
		addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
		addCell(table, font, "number", Element.ALIGN_LEFT); // 字段
		addCell(table, font, ResManager.loadKDString("服务流程编码", "ServiceFlowApiDocGenerator_8", "isc-iscb-platform-core"), Element.ALIGN_LEFT); // 描述
		addCell(table, font, ResManager.loadKDString("字符串", "ServiceFlowApiDocGenerator_9", "isc-iscb-platform-core"), Element.ALIGN_LEFT); // 数据类型
		addCell(table, font, "", Element.ALIGN_LEFT); // 是否多值
		// index:3
		++index;
		addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
		addCell(table, font, "state", Element.ALIGN_LEFT); // 字段
		addCell(table, font, ResManager.loadKDString("流程状态", "ServiceFlowApiDocGenerator_10", "isc-iscb-platform-core"), Element.ALIGN_LEFT); // 描述
		addCell(table, font, ResManager.loadKDString("字符串", "ServiceFlowApiDocGenerator_9", "isc-iscb-platform-core"), Element.ALIGN_LEFT); // 数据类型
		addCell(table, font, "", Element.ALIGN_LEFT); // 是否多值
		// index:4
		++index;
		addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
		addCell(table, font, "output", Element.ALIGN_LEFT); // 字段
		addCell(table, font, ResManager.loadKDString("输出变量", "ServiceFlowApiDocGenerator_11", "isc-iscb-platform-core"), Element.ALIGN_LEFT); // 描述
		addCell(table, font, ResManager.loadKDString("输出结构", "ServiceFlowApiDocGenerator_12", "isc-iscb-platform-core"), Element.ALIGN_LEFT); // 数据类型
		addCell(table, font, "", Element.ALIGN_LEFT); // 是否多值
		setOutputVariablesTable(table, index, font);
		pdf.add(table);
	}

	/**
	 * Result-query input table with two fixed rows, numbered 1 and 2 directly rather than through
	 * a counter.
	 */
	private void addQueryInputTable() throws DocumentException {
		addInputAndOutputTitle(ResManager.loadKDString("查询结果输入：", "ServiceFlowApiDocGenerator_13", "isc-iscb-platform-core"));
		PdfPTable table = createHeader();
		Font font = DocFileUtil.getSpecificFont(12f, Font.NORMAL);
		addCell(table, font, String.valueOf(1), Element.ALIGN_CENTER);
		addCell(table, font, "id", Element.ALIGN_LEFT);
		addCell(table, font, ResManager.loadKDString("流程实例id", "ServiceFlowApiDocGenerator_6", "isc-iscb-platform-core"), Element.ALIGN_LEFT);
		addCell(table, font, ResManager.loadKDString("长整数", "ServiceFlowApiDocGenerator_7", "isc-iscb-platform-core"), Element.ALIGN_LEFT);
		addCell(table, font, "", Element.ALIGN_LEFT);
		addCell(table, font, String.valueOf(2), Element.ALIGN_CENTER);
		addCell(table, font, "limit", Element.ALIGN_LEFT);
		addCell(table, font, ResManager.loadKDString("查询日志行数", "ServiceFlowApiDocGenerator_14", "isc-iscb-platform-core"), Element.ALIGN_LEFT);
		addCell(table, font, ResManager.loadKDString("整数", "ServiceFlowApiDocGenerator_15", "isc-iscb-platform-core"), Element.ALIGN_LEFT);
		addCell(table, font, "", Element.ALIGN_LEFT);
		pdf.add(table);
	}

	/**
	 * Writes the title first, then builds the table. Rows 1 and 2 are id and output, and the
	 * output variables continue from 3 at depth 1. The caller adds the returned table to the
	 * document.
	 */
	private PdfPTable getSyncOutputPdfPTable() throws DocumentException {
		addInputAndOutputTitle(ResManager.loadKDString("输出：（备注：若输出集成对象，部分属性列在服务流程中未赋值可能为空）", "ServiceFlowApiDocGenerator_16", "isc-iscb-platform-core"));
		PdfPTable table = createHeader();
		int index = 0;
		Font font = DocFileUtil.getSpecificFont(12f, Font.NORMAL);
		index = setIdAndOutput(table, index, font);
		setOutputVariablesTable(table, index, font);
		return table;
	}

	/**
	 * index is a local copy here, so numbering continues from the caller's value, but the final
	 * count is not returned. Variant variables expand at depth 2 because their parent rows already
	 * sit at depth 1.
	 */
	private void setOutputVariablesTable(PdfPTable table, int index, Font font) {
		long flowId = ServiceFlowParser.findReleasedFlowId(sfApi.getLong("service_flow_id"));
		List<? extends Variable> variables = ServiceFlowParser.getFlow(flowId).getOutputVariables();
		int line = 0;
		for (Variable var : variables) {
			index = setTableByVariable(table, index, font, var, line++, 1, variables.size());
			boolean isVariant = ApiToXmlUtil.isVariant(D.s(var.getType()));
			if (isVariant) {
				index = addOutputOfVariant(table, index, font, var);
			}
		}
	}

	/**
	 * Same as addInputOfVariant, but schema fields start at depth 2, one level below output
	 * variables, which are themselves nested under the output row.
	 */
	private int addOutputOfVariant(PdfPTable table, int index, Font font, Variable var) {
		Map<String, Object> varDefine = (Map<String, Object>) var.getAttribute("define");
		if ("isc_metadata_schema".equalsIgnoreCase(D.s(varDefine.get("category")))) {
			DynamicObject item = BusinessDataServiceHelper.loadSingle(D.s(varDefine.get("type")), "isc_metadata_schema");
			return setTableByMeta(table, index, font, item, 2);
		}
		return index;
	}

	private PdfPTable getAsynOutputPdfPTable() throws DocumentException {
		PdfPTable table = createHeader();
		Font font = DocFileUtil.getSpecificFont(12f, Font.NORMAL);
		// index:1
		addCell(table, font, String.valueOf(1), Element.ALIGN_CENTER);
		addCell(table, font, "id", Element.ALIGN_LEFT); // 字段
		addCell(table, font, ResManager.loadKDString("流程实例id", "ServiceFlowApiDocGenerator_6", "isc-iscb-platform-core"), Element.ALIGN_LEFT); // 描述
		addCell(table, font, ResManager.loadKDString("长整数", "ServiceFlowApiDocGenerator_7", "isc-iscb-platform-core"), Element.ALIGN_LEFT); // 数据类型
		addCell(table, font, "", Element.ALIGN_LEFT); // 是否多值
		return table;
	}

	/**
	 * Adds the fixed id and output rows and returns the updated index, so later rows continue the
	 * numbering.
	 */
	private int setIdAndOutput(PdfPTable table, int index, Font font) {
		++index;
		addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
		addCell(table, font, "id", Element.ALIGN_LEFT); // 字段
		addCell(table, font, ResManager.loadKDString("流程实例id", "ServiceFlowApiDocGenerator_6", "isc-iscb-platform-core"), Element.ALIGN_LEFT); // 描述
		addCell(table, font, ResManager.loadKDString("长整数", "ServiceFlowApiDocGenerator_7", "isc-iscb-platform-core"), Element.ALIGN_LEFT); // 数据类型
		addCell(table, font, "", Element.ALIGN_LEFT); // 是否多值

		++index;
		addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
		addCell(table, font, "output", Element.ALIGN_LEFT); // 字段
		addCell(table, font, ResManager.loadKDString("输出参数", "ServiceFlowApiDocGenerator_17", "isc-iscb-platform-core"), Element.ALIGN_LEFT); // 描述
		addCell(table, font, ResManager.loadKDString("输出结构", "ServiceFlowApiDocGenerator_12", "isc-iscb-platform-core"), Element.ALIGN_LEFT); // 数据类型
		addCell(table, font, "", Element.ALIGN_LEFT);
		return index;
	}

	/**
	 * Builds an empty five-column table at full page width with a bold header row. setWidths
	 * throws DocumentException if TABLEWIDTH does not have five entries.
	 */
	private PdfPTable createHeader() throws DocumentException {
		PdfPTable table = new PdfPTable(5);
		table.setWidths(TABLEWIDTH);
		table.setWidthPercentage(100);
		Font font = DocFileUtil.getSpecificFont(12f, Font.BOLD);
		addCell(table, font, ResManager.loadKDString("序号", "ServiceFlowApiDocGenerator_18", "isc-iscb-platform-core"), Element.ALIGN_CENTER);
		addCell(table, font, ResManager.loadKDString("字段", "ServiceFlowApiDocGenerator_19", "isc-iscb-platform-core"), Element.ALIGN_CENTER);
		addCell(table, font, ResManager.loadKDString("描述", "ServiceFlowApiDocGenerator_20", "isc-iscb-platform-core"), Element.ALIGN_CENTER);
		addCell(table, font, ResManager.loadKDString("数据类型", "ServiceFlowApiDocGenerator_21", "isc-iscb-platform-core"), Element.ALIGN_CENTER);
		addCell(table, font, ResManager.loadKDString("是否多值", "ServiceFlowApiDocGenerator_22", "isc-iscb-platform-core"), Element.ALIGN_CENTER);
		table.setHeaderRows(1); // 将第一行设置为标题行, 设置为标题行后每页都回显
		return table;
	}

	private void addInputAndOutputTitle(String text) throws DocumentException {
		addNormalText(text);
	}

	private void addSample() throws DocumentException {
		addInputSample();
		addOutputSample();
	}

	/**
	 * Input sample JSON. A HashMap is used, so key order in the sample is not declaration order.
	 * WriteMapNullValue keeps variables without an init value in the sample as null. Tabs from
	 * PrettyFormat are turned into four spaces for the PDF text.
	 */
	private void addInputSample() throws DocumentException {
		long flowId = ServiceFlowParser.findReleasedFlowId(sfApi.getLong("service_flow_id"));
		List<? extends Variable> variables = ServiceFlowParser.getFlow(flowId).getInputVariables();
		Map<String, Object> input = new HashMap<>();
		setSampleStruct(variables, input);
		String inputJson = JSON.toJSONString(input, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
		addNormalText(String.format(ResManager.loadKDString("输入样例：", "ServiceFlowApiDocGenerator_36", "isc-iscb-platform-core")) + "\n"
				+ inputJson.replaceAll("\t", "    "));
	}

	private void setSampleStruct(List<? extends Variable> variables, Map<String, Object> input) {
		for (Variable var : variables) {
			// A non-null init value is cast to String[] and its first element is used. The init
			// value must therefore be a String array with at least one element. A null init value
			// gives a null default.
			String defaultValue = D.s(var.getInitValue()) == null ? null : ((String[]) var.getInitValue())[0];
			setSampleStructByIsVariant(input, var, defaultValue);
		}

	}

	/**
	 * Resolves the released flow once for the output samples. The asynchronous branch writes, in
	 * order: the instance-id response, the error sample, both result-query tables, then the query
	 * request and response samples. The synchronous branch writes only the output sample and the
	 * error sample.
	 */
	private void addOutputSample() throws DocumentException {
		long flowId = ServiceFlowParser.findReleasedFlowId(sfApi.getLong("service_flow_id"));
		if (sfApi.getBoolean("asyn")) {
			addAsynInstIdSample();
			addErrorSample();
			addQueryInputTable();
			addQueryOutputTable();
			addAsynStateInputSample();
			addAsynStateOutputSample(flowId);
		} else {
			addSyncOutputSample(flowId);
			addErrorSample();
		}
	}

	private void addSyncOutputSample(long flowId) throws DocumentException {
		// 流程的输出参数
		Map<String, Object> output = new LinkedHashMap<>();
		Map<String, Object> outputValues = getOutputMap(flowId);

		// 集成平台输出结构
		Map<String, Object> map = new HashMap<>(2);
		// The sample instance id is the number 1 here, while the query samples use the string "1".
		map.put("id", 1);
		map.put("output", outputValues);
		output.put("data", map);

		// IscApiUtil.setOutputByVersion completes the response envelope from the API record before
		// serialisation, so the printed shape depends on that helper.
		IscApiUtil.setOutputByVersion(output, sfApi);
		String outputJson = JSON.toJSONString(output, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
		addNormalText(String.format(ResManager.loadKDString("输出样例：", "ServiceFlowApiDocGenerator_38", "isc-iscb-platform-core")) + "\n"
				+ outputJson.replaceAll("\t", "    "));
	}

	private void addAsynStateInputSample() throws DocumentException {
		// Insertion order gives id before limit, matching the row order of the query input table.
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("id", "1");
		data.put("limit", "1");
		String dataJson = JSON.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
		addNormalText(String.format(ResManager.loadKDString("查询流程实例结果输入：", "ServiceFlowApiDocGenerator_39", "isc-iscb-platform-core")) + "\n"
				+ dataJson.replaceAll("\t", "    "));
	}

	private void addAsynStateOutputSample(long flowId) throws DocumentException {
		// Key order follows the query output table (id, number, state, output), followed by a log
		// entry that describes when logs are returned.
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("id", "1");
		result.put("number", "num1");
		result.put("state", "complete");
		Map<String, Object> output = getOutputMap(flowId);
		result.put("output", output);
		result.put("log", "if limit>0,the log will be displayed.");
		String resultJson = JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
		addNormalText(String.format(ResManager.loadKDString("查询流程实例结果输出：", "ServiceFlowApiDocGenerator_40", "isc-iscb-platform-core")) + "\n"
				+ resultJson.replaceAll("\t", "    "));
	}

	private void addAsynInstIdSample() throws DocumentException {

		// 集成平台输出结构
		Map<String, Object> map = new HashMap<>(2);
		map.put("id", 1);

		Map<String, Object> output = new LinkedHashMap<>();
		output.put("data", map);

		IscApiUtil.setOutputByVersion(output, sfApi);
		String outputJson = JSON.toJSONString(output, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
		addNormalText(String.format(ResManager.loadKDString("输出样例：", "ServiceFlowApiDocGenerator_38", "isc-iscb-platform-core")) + "\n"
				+ outputJson.replaceAll("\t", "    "));
	}

	/**
	 * Builds the output sample map with the same rules as the input sample. The caller must pass
	 * an already resolved released flow id.
	 */
	private Map<String, Object> getOutputMap(long flowId) {
		List<? extends Variable> variables = ServiceFlowParser.getFlow(flowId).getOutputVariables();
		Map<String, Object> outputValues = new HashMap<>(variables.size());
		setSampleStruct(variables, outputValues);
		return outputValues;
	}

	private void addErrorSample() throws DocumentException {
		Map<String, Object> errorOutput = new LinkedHashMap<>();
		// The version helper runs first, so the errorCode and message put afterwards replace any
		// same-named keys it set. Any data entry is then removed, so the failure sample never
		// shows a data field.
		IscApiUtil.setErrorByVersion(errorOutput, sfApi);
		errorOutput.put("errorCode", "500");
		errorOutput.put("message", ResManager.loadKDString("错误堆栈详情", "ServiceFlowApiDocGenerator_27", "isc-iscb-platform-core"));

		errorOutput.remove("data");
		addNormalText(String.format(ResManager.loadKDString("失败样例：", "ServiceFlowApiDocGenerator_41", "isc-iscb-platform-core")) + "\n"
				+ JSON.toJSONString(errorOutput, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    "));
	}

	/**
	 * One bordered cell (0.25 pt border, 3 pt padding, vertically centred). The font is set on the
	 * Phrase before the text is added, so the text takes that font.
	 */
	private void addCell(PdfPTable table, Font font, String text, int align) {
		PdfPCell cell = new PdfPCell();
		cell.setBorderWidth(0.25f);
		cell.setPadding(3f);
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
	 * Body text is 14 pt left-aligned, against the 16 pt centred title, using the shared base font
	 * from DocFileUtil.
	 */
	private void addNormalText(String text) throws DocumentException {
		BaseFont baseFont = DocFileUtil.getBaseFont();
		Font font = new Font(baseFont, 14, Font.NORMAL);
		addText(text, font, Paragraph.ALIGN_LEFT);
	}

	/**
	 * The font is set before the text is added so the text takes it. Each paragraph is followed by
	 * 10 pt of space.
	 */
	private void addText(String text, Font font, int align) throws DocumentException {
		Paragraph p = new Paragraph();
		p.setFont(font);
		p.add(text);
		p.setSpacingAfter(10);
		p.setAlignment(align);
		pdf.add(p);
	}
}
