/*
 * Checked exception signalling that the entity of an imported scheme does not match the one the
 * form expects.
 */
package kd.isc.iscb.platform.core.dts;

/**
 * 导入的方案与界面要求的实体不符时抛出
 */
public class IllegalImportException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalImportException(String message) {
		super(message);
	}
}
