package kd.isc.iscb.platform.core.dc.f;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 数据文件读取器：依次读取任务附带的各个文件，每次返回一行数据。
 */
public abstract class DataFileReader implements ObjectReader<Map<String, Object>> {

	private FileIterator iterator;

	private InputStream current;

	protected DataFileReader() {
	}

	protected DataFileReader(FileIterator iterator) {
		this.iterator = iterator;
	}

	/**
	 * 关闭当前文件，打开下一个文件，没有更多文件时返回 null
	 */
	protected InputStream nextFileStream() throws IOException {
		DbUtil.close(current);
		current = null;
		if (iterator == null) {
			return null;
		}
		current = iterator.nextFile();
		return current;
	}

	protected static void close(AutoCloseable item) {
		DbUtil.close(item);
	}
}
