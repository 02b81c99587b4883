/*
 * Writes nested row maps into a sheet, with targetFields mapping each key either to a column index
 * or to a nested map for reference fields and entries. Each write starts one row below the last
 * row used. Map values share their parent's row, while each element of an entry collection takes
 * its own row, starting on the parent's row. helpWrite dispatches on the value's type and the
 * matching targetFields node. curRowIndex is raised whenever an entry spills onto later rows, so
 * the next record follows it.
 */
package kd.isc.iscb.platform.core.dc.f.t.excel;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.f.err.DataFileJobFailException;
import kd.isc.iscb.util.except.IscBizException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 单sheet写入帮助类
 */
public class SheetDataWriteHelper {

	private Sheet sheet;
	private Map<String, Object> targetFields;
	/**
	 * Last row written. write never fills row 0, because the first call pre-increments to 1.
	 */
	private int curRowIndex = 0;

	public SheetDataWriteHelper(Sheet sheet, Map<String, Object> targetFields) {
		this.sheet = sheet;
		this.targetFields = targetFields;
	}

	/**
	 * 写入
	 *
	 * @param data 要写入的主数据信息
	 * @return 当前写完的行索引值
	 */
	public int write(Map<String, Object> data) {
		helpWrite(data, "", targetFields, ++curRowIndex, "");
		return curRowIndex;
	}

	/**
	 * Drops the leading dot that path building adds; for example, ".creator.number" becomes
	 * "creator.number".
	 */
	private String getFullName(String fullName) {
		return fullName.length() == 0 ? "" : fullName.substring(1);
	}

	/**
	 * Returns the last row the value occupied. A map needs a map node, a scalar needs a non-map
	 * node, and a collection mapped to a column index is written into one cell.
	 */
	private int helpWrite(Object value, String key, Object fieldMap,
	    int rowIndex, String fullName) {
		if (value instanceof Map) {
			if (fieldMap instanceof Map) {
				return writeMap((Map<String, Object>) value,
				    (Map<String, Object>) fieldMap, rowIndex, fullName);
			} else {
				throw new DataFileJobFailException(
				    String.format(
				        ResManager
				            .loadKDString(
				                "字段 “%s” 配置错误，"
				                    + "Excel不支持导出Map结构的数据，"
				                    + "请选择其下层不能再拆分的字段，多语言字段应选择具体语言导出，如 modifier.name.zh_CN",
				                "SheetDataWriteHelper_7", "isc-iscb-platform-core"), getFullName(fullName)));
			}
		} else if (value instanceof Collection) {
			// 分录
			if (fieldMap instanceof Integer) {
				return writeSingleField(key, value, fieldMap, rowIndex);
			} else {
                int tmpCurRowIndex = writeEntry((Collection<?>) value, (Map<String, Object>) fieldMap, rowIndex, fullName);
				// Raising curRowIndex makes the next write start below the entry's last row.
				curRowIndex = Math.max(curRowIndex, tmpCurRowIndex);
				return tmpCurRowIndex;
			}
		} else {
			if (fieldMap instanceof Map) {
				fullName = getFullName(fullName);
				throw new IscBizException(
				    String.format(ResManager.loadKDString("字段 “%1$s” 配置错误，若选择了导出creator.number,不应再选择creator,应选择creator.id。"
				            + "请检查导出方案中字段“%2$s”是否为基础资料，而导出方案中又包含该基础资料."
				            + "其他字段。请调整导出字段“%3$s”为“%4$s.id”，"
				            + "避免在导出的基础资料为空时导致偶发出错",
				        "SheetDataWriteHelper_10", "isc-iscb-platform-core"), fullName,
				        fullName, fullName, fullName));
			}
			return writeSingleField(key, value, fieldMap, rowIndex);
		}
	}

	private int writeMap(Map<String, Object> value,
	    Map<String, Object> fieldMap, int rowIndex, String fullName) {
		// All keys share rowIndex. The returned row ignores rows used by nested entries, but those
		// entries still raise curRowIndex.
		for (Map.Entry<String, Object> entry : value.entrySet()) {
			helpWrite(entry.getValue(), entry.getKey(),
			    fieldMap.get(entry.getKey()), rowIndex,
			    fullName + "." + entry.getKey());
		}
		return rowIndex;
	}

	/**
	 * Elements are cast to maps. Each element starts on the row after the previous element's last
	 * row, and the first starts on the parent's row. For example, two flat elements at row 5 fill
	 * rows 5 and 6 and return 6. An empty collection returns rowIndex - 1, which leaves
	 * curRowIndex unchanged.
	 */
	private int writeEntry(Collection<?> value, Map<String, Object> fieldMap,
			int rowIndex, String fullName) {
		int nextRowIndex = rowIndex;
		for (Object data : value) {
			Map<String, Object> map = (Map<String, Object>) data;
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				Object entryValue = entry.getValue();
				int tmpRowIndex = helpWrite(entryValue, entry.getKey(),
						fieldMap.get(entry.getKey()), rowIndex,
						fullName + "." + entry.getKey());
				nextRowIndex = Math.max(nextRowIndex, tmpRowIndex);
			}
			rowIndex = ++nextRowIndex;
		}
		return --nextRowIndex;
	}

	private int writeSingleField(String key, Object value, Object fieldMap,
	    int rowIndex) {
		Integer fieldCellIndex = (Integer) fieldMap;
		Row row = createRowIfNoExist(rowIndex);
		// A key missing from targetFields yields a null index; the row is still created but no
		// cell is written.
		if (fieldCellIndex != null)
			row.createCell(fieldCellIndex).setCellValue(ExcelFileWriter.toString(key, value));
		return rowIndex;
	}

	private Row createRowIfNoExist(int rowIndex) {
		// Creates a row only beyond the last existing row, so entry rows and the main row share
		// Row objects.
		if (sheet.getLastRowNum() < rowIndex) {
			return sheet.createRow(rowIndex);
		} else {
			return sheet.getRow(rowIndex);
		}
	}
}
