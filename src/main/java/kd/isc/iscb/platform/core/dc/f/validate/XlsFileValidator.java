/*
 * Validator for .xls workbooks, using the shared Excel logic with ExcelType.XLS.
 */
package kd.isc.iscb.platform.core.dc.f.validate;

import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelType;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;

/**
 * xls文件校验
 */
public class XlsFileValidator extends ExcelFileValidator {

	public XlsFileValidator(FileTag fileTag) {
		super(fileTag, ExcelType.XLS);
	}
}
