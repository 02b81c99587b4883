/*
 * Singleton that supplies the seven column headers of the input-parameter table. Each localized
 * label is paired with a float, and the base class reads them through getHeaderInfo.
 * getTableWithHeader delegates table building to the inherited createTableWithHeader.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import com.lowagie.text.pdf.PdfPTable;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class InputParamFormatter extends AbstractPdfTableFormatter {
	
	//序号  名称  标题  数据类型   主键   必需   候选键
	private Map<String, Float> header = new LinkedHashMap<>();
	
	private InputParamFormatter() { 
		header.put(ResManager.loadKDString("序号", "InputParamFormatter_0", "isc-iscb-platform-core", new Object[0]),4f);
		header.put(ResManager.loadKDString("名称", "InputParamFormatter_1", "isc-iscb-platform-core", new Object[0]),20f);
		header.put(ResManager.loadKDString("标题", "InputParamFormatter_2", "isc-iscb-platform-core", new Object[0]),10f);
		header.put(ResManager.loadKDString("数据类型", "InputParamFormatter_3", "isc-iscb-platform-core", new Object[0]),10f);
		header.put(ResManager.loadKDString("主键", "InputParamFormatter_4", "isc-iscb-platform-core", new Object[0]),4f);
		header.put(ResManager.loadKDString("必需", "InputParamFormatter_5", "isc-iscb-platform-core", new Object[0]),4f);
		header.put(ResManager.loadKDString("候选键", "InputParamFormatter_6", "isc-iscb-platform-core", new Object[0]),4f);
	}
	
	public static final InputParamFormatter INSTANCE = new InputParamFormatter();

	/**
	 * Returns the live field itself rather than a copy. A caller that changes the map therefore
	 * changes the headers for every later table built from the shared INSTANCE.
	 */
	@Override
	public Map<String, Float> getHeaderInfo() {
		return this.header;
	} 

	@Override
	public PdfPTable getTableWithHeader() {
		return this.createTableWithHeader();
	}



}
