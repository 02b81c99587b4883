package kd.isc.iscb.platform.core.dc.f;

import java.util.List;

/**
 * 按行直接写入文件内容（不做字段映射）
 */
public interface FileDirectWriter {

	void writeLine(List<Object> list);

	void commit();

	void close();
}
