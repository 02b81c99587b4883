package kd.isc.iscb.platform.core.dc.f;

import java.util.List;

/**
 * 按行直接读取文件内容（不做字段映射）
 */
public interface FileDirectReader {

	/** 读取一行，读完时返回 null */
	List<Object> readLine();

	void close();
}
