package kd.isc.iscb.util.misc;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 文件工具
 */
public final class FileUtil {

	private FileUtil() {
	}

	/** 按 UTF-8 读出输入流的全部文本（读完关闭输入流） */
	public static String read(InputStream in) {
		return NetUtil.readText(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	/**
	 * 检查文件路径是否安全：不允许空路径、空字符和“..”（防止越出允许的目录）。
	 */
	public static void checkFilePath(String path) {
		if (path == null || path.trim().isEmpty()) {
			throw new IscBizException("文件路径不能为空。");
		}
		if (path.indexOf('\0') >= 0) {
			throw new IscBizException("文件路径中含有非法字符：" + path);
		}
		for (String part : path.replace('\\', '/').split("/")) {
			if ("..".equals(part.trim())) {
				throw new IscBizException("文件路径中不允许使用“..”：" + path);
			}
		}
	}
}
