/*
 * Writes records into a temporary UTF-8 delimited file with CRLF line ends and hands finished
 * files to the binding through commit. The map-based constructor resolves the target columns,
 * opens the temp file and writes a header. write then emits one row per map in column order. When
 * the temp file reaches the binding's size limit, it is committed, deleted and replaced by a new
 * one with its own header. The other constructor writes no header.
 */
package kd.isc.iscb.platform.core.dc.f.t.csv;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.dc.f.DataFileWriter;
import kd.isc.iscb.platform.core.dc.f.FileBinding;
import kd.isc.iscb.platform.core.dc.f.FileDirectWriter;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.dc.f.err.DataFileJobFailException;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelFileWriter;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 生成csv或其他固定分隔符的文件
 */
public class CsvFileWriter extends DataFileWriter implements FileDirectWriter {

	/**
	 * Field path to column index, in insertion order, filled by ExcelFileWriter.buildTargetFields;
	 * it fixes both header and row order.
	 */
	private final Map<String, Integer> targetFields = new LinkedHashMap<>();

	private BufferedOutputStream out;
	private File tempFile;

	private boolean hasQuot;
	private String delimiter;

	public CsvFileWriter(FileBinding binding, Map<String, Object> requiredFields, String delimiter, boolean hasQuot) throws Exception {
		super(binding);
		if (delimiter == null) {
			delimiter = ",";
		}
		this.delimiter = delimiter;
		this.hasQuot = hasQuot;
		ExcelFileWriter.buildTargetFields(requiredFields, "", 0, targetFields);
		prepare();
	}

	public CsvFileWriter(FileBinding binding, String delimiter, boolean hasQuot) throws FileNotFoundException {
		super(binding);
		this.delimiter = delimiter;
		this.hasQuot = hasQuot;
		this.tempFile = createTempFile();

		this.out = new BufferedOutputStream(new FileOutputStream(tempFile));
	}

	private void prepare() throws Exception {
		this.tempFile = createTempFile();

		this.out = new BufferedOutputStream(new FileOutputStream(tempFile));
		appendHeader();
	}

	private void appendHeader() throws IOException {
		String[] fields = new String[targetFields.size()];
		for (Map.Entry<String, Integer> entry : targetFields.entrySet()) {
			// Each name goes to its own index slot, so header order follows the indexes rather
			// than map iteration order.
			fields[entry.getValue()] = wrapQuot(entry.getKey());
		}
		out.write(String.join(delimiter, fields).getBytes(D.UTF_8));
		out.write('\r');
		out.write('\n');
	}

	private File createTempFile() {
		return AttachmentUtil.createTempFile("csv");
	}

	@Override
	public void writeLine(List<Object> list) {
		try {
			// Raw rows are neither quoted nor size-checked, and an empty list writes just a line
			// break.
			String line = joinByDelimiter(list);
			out.write(line.getBytes(D.UTF_8));
			out.write('\r');
			out.write('\n');
		} catch (Exception e) {
			throw DataFileError.DATA_FILE_WRITER_FAILRUE.wrap(e);
		}
	}
	@Override
	public void write(Map<String, Object> data) {
		try {
			// The size check runs before this row is written, so a part file can pass the limit by
			// one row; File.length also counts only bytes already flushed from the buffered
			// stream.
			checkAndSwap();
			String line = joinByDelimiter(data);
			out.write(line.getBytes(D.UTF_8));
			out.write('\r');
			out.write('\n');
			// Marks the caller's map, so the map passed in must accept put.
			data.put("$action", SaveDataType.UNKNOWN);
		} catch (Exception e) {
			throw DataFileError.DATA_FILE_WRITER_FAILRUE.wrap(e);
		}
	}

	private void checkAndSwap() throws Exception {
		if (this.tempFile.length() >= this.getBinding().maxFileSize()) {
			DbUtil.close(out);
			// Closing first flushes the stream so the committed file is complete; prepare then
			// starts a fresh temp file with a header.
			super.commit(this.tempFile);
			FileUtil.delete(this.tempFile);
			this.prepare();
		}
	}

	private String joinByDelimiter(List<Object> list) {
		StringBuilder sb = new StringBuilder();
		if (list.size() < 1) {
			return "";
		}

		sb.append(D.s(list.get(0)));
		for (int i = 1; i < list.size(); i++) {
			sb.append(delimiter);
			sb.append(toString(list.get(i)));
		}
		return sb.toString();
	}

	private String joinByDelimiter(Map<String, Object> data) {
		StringBuilder sb = new StringBuilder();

		for (Map.Entry<String, Integer> entry : targetFields.entrySet()) {
			if (entry.getKey().contains(".")) {
				//多层
				String[] ss = entry.getKey().split("\\.");
				Object tmp = data;
				for (String s : ss) {
					if (tmp == null) {
						break;
					}
					if (!(tmp instanceof Map)) {
						throw new DataFileJobFailException(
								ResManager.loadKDString("CSV文件不支持分录数据的导出。", "CsvFileWriter_0", "isc-iscb-platform-core"));
					}
					tmp = ((Map<?, ?>) tmp).get(s);
				}
				sb.append(wrapQuot(toString(entry.getKey(), tmp)));
			} else {
				sb.append(wrapQuot(toString(entry.getKey(), data.get(entry.getKey()))));
			}
			sb.append(delimiter);
		}

		// Drops the trailing separator by one character, which matches a single-character
		// delimiter.
		return sb.substring(0, sb.length() - 1);
	}

	private String wrapQuot(String field) {
		return hasQuot ? new StringBuilder().append("\"").append(field).append("\"").toString() : field;
	}
	public static String toString(String key, Object value) {

		// A value that is still a map means the configured field stops above a leaf, so the error
		// names that key.
		if (value instanceof Map) {
			throw new DataFileJobFailException(
					String.format(
							ResManager.loadKDString(
									"字段 “%s” 配置错误，CSV不支持导出Map结构的数据，请选择其下层不能再拆分的字段，多语言字段应选择具体语言导出，如 modifier.name.zh_CN",
									"CsvFileWriter_3", "isc-iscb-platform-core"),
							key));
		}
		if (value == null) {
			return "";
		} else {
			return value.toString();
		}
	}
	private static String toString(Object value) {
		if (value == null) {
			return "";
		} else {
			return value.toString();
		}
	}
	@Override
	public void close() {
		DbUtil.close(out);
		// commit closes the stream and passes the file on without deleting it; here the temp file
		// is discarded.
		FileUtil.delete(this.tempFile);
	}

	@Override
	public void commit() {
		try {
			DbUtil.close(out);
			super.commit(this.tempFile);
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	@Override
	public boolean rollback(Throwable cause) {
		return false;
	}
}
