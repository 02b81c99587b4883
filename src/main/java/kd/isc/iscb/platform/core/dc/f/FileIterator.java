package kd.isc.iscb.platform.core.dc.f;

import java.io.IOException;
import java.io.InputStream;

/**
 * 待读取的数据文件迭代器，一个任务可以附带多个文件。
 */
public interface FileIterator {

	/** 打开下一个文件，没有更多文件时返回 null */
	InputStream nextFile() throws IOException;
}
