/*
 * Checks that an Excel workbook carries the expected tag. The second sheet is read as key/value
 * rows and the map is passed to FileTag.suit. A workbook with one sheet, or whose second sheet
 * lacks connection_type_number, passes null to suit.
 */
package kd.isc.iscb.platform.core.dc.f.validate;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelType;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;
import kd.isc.iscb.util.dt.D;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel文件校验：第二页（标识页）每行为“标识名 | 标识值”
 */
abstract class ExcelFileValidator extends FileValidator {

	private final ExcelType excelType;

	ExcelFileValidator(FileTag fileTag, ExcelType excelType) {
		super(fileTag);
		this.excelType = excelType;
	}

	@Override
	protected boolean validate(InputStream in) throws IOException {
		// try-with-resources closes the workbook once it has been read.
		try (Workbook workbook = excelType.initReaderWorkBook(in)) {
			Map<String, String> tag = null;
			if (workbook.getNumberOfSheets() > 1) {
				tag = readTag(workbook.getSheetAt(1));
			}
			return fileTag.suit(tag);
		}
	}

	private Map<String, String> readTag(Sheet sheet) {
		Map<String, String> tag = new HashMap<>();
		for (Row row : sheet) {
			// Rows whose first cell gives null through D.s are skipped. A later row with the same
			// key overwrites the earlier one.
			String key = D.s(excelType.getValue(row.getCell(0)));
			if (key != null) {
				tag.put(key, D.s(excelType.getValue(row.getCell(1))));
			}
		}
		return tag.containsKey("connection_type_number") ? tag : null;
	}
}
