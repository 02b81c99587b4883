package kd.isc.iscb.platform.core.dc.f.t.excel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;

import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel文件格式：xlsx（2007及以上）和 xls（97-2003）
 */
public enum ExcelType {

	XLSX(1048576) {
		@Override
		public Workbook initReaderWorkBook(InputStream in) throws IOException {
			return new XSSFWorkbook(in);
		}

		@Override
		public Workbook initWriterWorkBook() {
			// 流式写入，内存中只保留最近的行
			return new SXSSFWorkbook(ROW_ACCESS_WINDOW);
		}

		@Override
		public void dispose(Workbook workbook) {
			if (workbook instanceof SXSSFWorkbook) {
				((SXSSFWorkbook) workbook).dispose();
			}
		}
	},

	XLS(65536) {
		@Override
		public Workbook initReaderWorkBook(InputStream in) throws IOException {
			return new HSSFWorkbook(in);
		}

		@Override
		public Workbook initWriterWorkBook() {
			return new HSSFWorkbook();
		}

		@Override
		public void dispose(Workbook workbook) {
			// HSSF 全部在内存中，无临时文件需要清理
		}
	};

	private static final int ROW_ACCESS_WINDOW = 1000;

	/** 单个sheet允许的最大行数 */
	private final int maxRows;

	ExcelType(int maxRows) {
		this.maxRows = maxRows;
	}

	public abstract Workbook initReaderWorkBook(InputStream in) throws IOException;

	public abstract Workbook initWriterWorkBook();

	/** 释放工作簿占用的临时资源 */
	public abstract void dispose(Workbook workbook);

	/**
	 * 是否需要换一个新文件写：文件大小达到上限，或行数达到格式上限
	 */
	public boolean checkAndSwap(long currentFileSize, long maxFileSize, int rowIndex) {
		if (maxFileSize > 0 && currentFileSize >= maxFileSize) {
			return true;
		}
		return rowIndex >= maxRows - 1;
	}

	public File createTempFile() {
		return AttachmentUtil.createTempFile(name().toLowerCase());
	}

	/**
	 * 读取单元格的值：文本、数值（BigDecimal）、日期（Timestamp）、布尔，公式取其计算结果，空白为 null
	 */
	public Object getValue(Cell cell) {
		if (cell == null) {
			return null;
		}
		CellType type = cell.getCellType();
		if (type == CellType.FORMULA) {
			type = cell.getCachedFormulaResultType();
		}
		switch (type) {
			case STRING:
				return cell.getStringCellValue();
			case NUMERIC:
				if (DateUtil.isCellDateFormatted(cell)) {
					return new Timestamp(cell.getDateCellValue().getTime());
				}
				return new BigDecimal(NumberToTextConverter.toText(cell.getNumericCellValue()));
			case BOOLEAN:
				return cell.getBooleanCellValue();
			default:
				return null;
		}
	}
}
