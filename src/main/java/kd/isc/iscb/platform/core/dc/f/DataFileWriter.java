package kd.isc.iscb.platform.core.dc.f;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.ObjectWriter;

/**
 * 数据文件写入器：把数据写入临时文件，写满或提交时交给文件绑定处理。
 */
public abstract class DataFileWriter implements ObjectWriter<Map<String, Object>> {

	private final FileBinding binding;

	protected DataFileWriter(FileBinding binding) {
		this.binding = binding;
	}

	public FileBinding getBinding() {
		return binding;
	}

	/**
	 * 提交一个已生成完毕的文件
	 */
	protected void commit(File file) throws IOException {
		binding.bind(file);
	}

	protected static void close(AutoCloseable item) {
		DbUtil.close(item);
	}
}
