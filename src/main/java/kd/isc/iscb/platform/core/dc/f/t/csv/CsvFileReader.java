/*
 * Reads delimited text files row by row, as raw cell lists or as maps keyed by header names. With
 * a file iterator, the constructor opens the first stream and takes its first line as the header.
 * When one stream runs out, read opens the next, skips its header line and goes on. The stream
 * constructor reads no header, so it suits readLine only.
 */
package kd.isc.iscb.platform.core.dc.f.t.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.f.DataFileReader;
import kd.isc.iscb.platform.core.dc.f.FileDirectReader;
import kd.isc.iscb.platform.core.dc.f.FileIterator;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelFileReader;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 读取csv或其他固定分隔符的文件
 */
public class CsvFileReader extends DataFileReader implements FileDirectReader {

	/**
	 * Header name to column position. Dotted names become nested maps in mapping.
	 */
	private Map<String, Integer> fieldsMap;

	private String delimiter = ",";

	private boolean hasQuot = false;

	private BufferedReader reader;

	private int fieldCount = 0;

	/**
	 * Lines initReader skips in each newly opened file before the header.
	 */
	private int startIndex;

	public CsvFileReader(FileIterator it, String delimiter, boolean hasQuot) throws IOException {
		super(it);
		this.delimiter = delimiter;
		this.hasQuot = hasQuot;
		if (initReader()) {
			initHeader();
		}
	}

	public CsvFileReader(InputStream in, String delimiter, boolean hasQuot) {
		this.delimiter = delimiter;
		this.hasQuot = hasQuot;
		this.reader = new BufferedReader(new InputStreamReader(in));
	}

	@Override
	public int getTotalCount() {
		// No row count is given, since the streams are not scanned ahead.
		return -1;
	}
	@Override
	public List<Object> readLine() {
		try {
			if (reader == null) {
				return null;
			}
			String s = reader.readLine();
			if (s == null) {
				return null;
			}
			// Direct mode ignores the header: each line is returned with as many cells as the
			// split yields.
			String[] arr = directParseLine(s);
			return Arrays.asList(arr);
		} catch (Exception e) {
			throw DataFileError.DATA_FILE_READER_FAILURE.wrap(e);
		}
	}
	@Override
	public Map<String, Object> read() {
		try {
			if(reader==null){
				return null;
			}

			String s = reader.readLine();
			if (s == null) {
				// Empty files are passed over too. In each new file the header line is dropped and
				// the line after it is read.
				while(s == null && initReader()){
					reader.readLine();
					s = reader.readLine();
				}
			}
			if(s==null){
				return null;
			}
			return mapping(parseLine(s));
		} catch (Exception e) {
			throw DataFileError.DATA_FILE_READER_FAILURE.wrap(e);
		}
	}

	private String[] parseLine(String s){
		String[] fields = s.split(Pattern.quote(delimiter));
		int curCell = 0;
		String[] values = new String[fieldCount];
		// Rows are sized to the header. With three columns, "a,b" gives a, b and a null last cell.
		while(curCell < fieldCount){
			if(curCell < fields.length){
				String token = fields[curCell].trim();
				if (hasQuot) {
					// Removes one character at each end, assuming every cell is quoted.
					token = token.substring(1, token.length() - 1);
				}
				values[curCell++] = token;
			}else {
				values[curCell++] = null;
			}
		}
		return values;
	}


	private String[] directParseLine(String s) {
		String[] fields = s.split(Pattern.quote(delimiter));
		if(hasQuot) {
			try {
				for(int i = 0; i < fields.length; i++){
					String token = fields[i].trim();
					fields[i] = token.substring(1, token.length() - 1);
				}
			} catch (IndexOutOfBoundsException e) {
				throw new IscBizException(ResManager.loadKDString("csv文件读取发生数组越界，请确定文件内容时候包含引号。", "CsvFileReader_0", "isc-iscb-platform-core"), e);
			}
		}
		return fields;
	}

	private Map<String, Object> mapping(String[] values){
		Map<String, Object> data = new HashMap<>();
		for (Map.Entry<String, Integer> entry : fieldsMap.entrySet()) {
			// Each header column is copied from its position in the row, so a key "org.id" fills a
			// nested map "org".
			ExcelFileReader.parseObj(data, values[entry.getValue()], entry.getKey().split("\\."), 0);
		}
		return data;
	}

	@Override
	public void close() {
		DbUtil.close(reader);
	}

	private boolean initReader() throws IOException {
		// Releases the previous file's reader before the next stream is opened.
		close();
		InputStream in = nextFileStream();
		if (in == null) {
			return false;
		}
		reader = new BufferedReader(new InputStreamReader(in));
		int tmp = startIndex;
		while(tmp-- != 0){
			reader.readLine();
		}
		return true;
	}

	private void initHeader() throws IOException {
		fieldsMap = new HashMap<>();
		String line = reader.readLine();
		// StringTokenizer treats each delimiter character as a separator and skips empty tokens.
		StringTokenizer tokenizer = new StringTokenizer(line, delimiter);
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();
			if (hasQuot) {
				token = token.substring(1, token.length() - 1);
			}
			fieldsMap.put(token, i++);
		}
		this.fieldCount = i;
	}

	/**
	 * 设置开始位置
	 */
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
		// 构造时第一个文件已从第0行读取表头，跳到开始位置重新读取
		if (fieldsMap != null && startIndex > 0) {
			try {
				for (int i = 1; i < startIndex; i++) {
					reader.readLine();
				}
				initHeader();
			} catch (IOException e) {
				throw DataFileError.DATA_FILE_READER_FAILURE.wrap(e);
			}
		}
	}
}
