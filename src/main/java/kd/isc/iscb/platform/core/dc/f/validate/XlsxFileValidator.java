/*
 * Validator for .xlsx workbooks, reading the tag sheet through ExcelType.XLSX.
 */
package kd.isc.iscb.platform.core.dc.f.validate;

import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelType;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;

/**
 * xlsx文件校验
 */
public class XlsxFileValidator extends ExcelFileValidator {

	public XlsxFileValidator(FileTag fileTag) {
		super(fileTag, ExcelType.XLSX);
	}
}
