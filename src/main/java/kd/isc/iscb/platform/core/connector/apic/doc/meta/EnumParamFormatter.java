/*
 * Holds the column headers for the enum-value table of the generated API document. A private
 * constructor fills four localized labels, each paired with a float. The base class reads them
 * through getHeaderInfo, and getTableWithHeader delegates to the inherited createTableWithHeader.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import com.lowagie.text.pdf.PdfPTable;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class EnumParamFormatter extends AbstractPdfTableFormatter {
	
	//序号  值  标题  备注
	private Map<String, Float> header = new LinkedHashMap<>();
	
	private EnumParamFormatter() {
		header.put(ResManager.loadKDString("序号", "EnumParamFormatter_0", "isc-iscb-platform-core", new Object[0]),4f);
		header.put(ResManager.loadKDString("值", "EnumParamFormatter_1", "isc-iscb-platform-core", new Object[0]),15f);
		header.put(ResManager.loadKDString("标题", "EnumParamFormatter_2", "isc-iscb-platform-core", new Object[0]),15f);
		header.put(ResManager.loadKDString("备注", "EnumParamFormatter_3", "isc-iscb-platform-core", new Object[0]),22f);
	}
	
	
	public static final EnumParamFormatter INSTANCE = new EnumParamFormatter();
	
	

	@Override
	protected Map<String, Float> getHeaderInfo() {
		return header;
	}

	@Override
	public PdfPTable getTableWithHeader() {
		return createTableWithHeader();
	}

	

}
