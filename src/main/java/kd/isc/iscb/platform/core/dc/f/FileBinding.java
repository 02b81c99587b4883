package kd.isc.iscb.platform.core.dc.f;

import java.io.File;
import java.io.IOException;

/**
 * 生成的数据文件的去处：上传到文件服务器并绑定到任务、或提供给用户下载等。
 */
public interface FileBinding {

	/** 绑定（交付）一个已生成完毕的文件 */
	void bind(File file) throws IOException;

	/** 单个文件的最大字节数，超过后换一个新文件写 */
	long maxFileSize();
}
