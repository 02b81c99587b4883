/*
 * Singleton that supplies four localized column headers for the output-parameter table, each
 * paired with a float. The base class reads them through getHeaderInfo, and getTableWithHeader
 * delegates to the inherited createTableWithHeader.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import com.lowagie.text.pdf.PdfPTable;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class OutputParamFormatter extends AbstractPdfTableFormatter {
	
	//序号  名称  标题  数据类型  
	private Map<String, Float> header = new LinkedHashMap<>();
	
	private OutputParamFormatter () {
		header.put(ResManager.loadKDString("序号", "OutputParamFormatter_0", "isc-iscb-platform-core", new Object[0]),4f);
		header.put(ResManager.loadKDString("名称", "OutputParamFormatter_1", "isc-iscb-platform-core", new Object[0]),20f);
		header.put(ResManager.loadKDString("标题", "OutputParamFormatter_2", "isc-iscb-platform-core", new Object[0]),15f);
		header.put(ResManager.loadKDString("数据类型", "OutputParamFormatter_3", "isc-iscb-platform-core", new Object[0]),15f);
	}

	@Override
	public Map<String, Float> getHeaderInfo() {
		return header;
	}
	
	/**
	 * INSTANCE is declared after the methods, but that does not matter here. The header field
	 * initializer and the constructor both run inside this static initializer, so the map is full
	 * before any caller sees INSTANCE.
	 */
	public static final OutputParamFormatter INSTANCE = new OutputParamFormatter();

	@Override
	public PdfPTable getTableWithHeader() {
		return createTableWithHeader();
	}

	

}
