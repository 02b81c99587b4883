/*
 * Singleton that supplies five localized column headers for the query input table: sequence, name,
 * title, data type and primary key. The constructor fills an ordered label-to-float map,
 * getHeaderInfo hands it to the base class, and getTableWithHeader delegates to the inherited
 * createTableWithHeader.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import com.lowagie.text.pdf.PdfPTable;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class QueryInputParamFormatter extends AbstractPdfTableFormatter {
	
	//序号  名称  标题  数据类型   主键  
	private Map<String, Float> header = new LinkedHashMap<>();
	
	private QueryInputParamFormatter() { 
		header.put(ResManager.loadKDString("序号", "QueryInputParamFormatter_0", "isc-iscb-platform-core", new Object[0]),4f);
		header.put(ResManager.loadKDString("名称", "QueryInputParamFormatter_1", "isc-iscb-platform-core", new Object[0]),30f);
		header.put(ResManager.loadKDString("标题", "QueryInputParamFormatter_2", "isc-iscb-platform-core", new Object[0]),14f);
		header.put(ResManager.loadKDString("数据类型", "QueryInputParamFormatter_3", "isc-iscb-platform-core", new Object[0]),20f);
		header.put(ResManager.loadKDString("主键", "QueryInputParamFormatter_4", "isc-iscb-platform-core", new Object[0]),4f);
	}
	
	/**
	 * The private constructor makes this the only instance. Each call to getTableWithHeader still
	 * builds a new table from the same shared header map.
	 */
	public static final QueryInputParamFormatter INSTANCE = new QueryInputParamFormatter();
	

	@Override
	protected Map<String, Float> getHeaderInfo() {
		return header;
	}
 

	@Override
	public PdfPTable getTableWithHeader() {
		return this.createTableWithHeader();
	}

	


}
