/*
 * Maps delimiter names to separator strings; getDelimiter returns COMMA for null and otherwise
 * matches the exact, case-sensitive constant name, so "comma" throws
 * UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.dc.f;

import kd.bos.dataentity.resource.ResManager;

public enum Delimiter {
	/**
	 * 逗号分割符【默认】
	 */
	COMMA(","),
	/**
	 * 分号分割符
	 */
	SEMICOLON(";"),
	/**
	 * 竖线分割符
	 */
	VERTICAL("|"),
	/**
	 * TAB 分割符
	 */
	TAB("\t"),
	/**
	 * 空格
	 */
	SPACE(" ");
	
	private final String value;
	
	private Delimiter(String value) {
		this.value = value;
	}
	
	public static Delimiter getDelimiter(String name) {
		if (name == null) return COMMA;
		Delimiter[] values = Delimiter.values();
		for (Delimiter delimiter : values) {
			if (delimiter.name().equals(name)) {
				return delimiter;
			}
		}
		throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持的分隔符类型：%s", "Delimiter_1", "isc-iscb-platform-core"), name));
	}
	
	/**
	 * 获取分隔符的实际字符串
	 */
	public String getValue() {
		return value;
	}
}
