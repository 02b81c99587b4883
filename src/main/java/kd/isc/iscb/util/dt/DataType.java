package kd.isc.iscb.util.dt;

/**
 * 数据类型：把外部传入的值收窄（转换）为本类型的内部值，并把内部值转为可保存的值。
 */
public interface DataType {

	/** 把外部值转换为本类型的值 */
	Object narrow(Object outerValue);

	/** 把本类型的值转换为保存（如写数据库）用的值 */
	Object forSave(Object innerValue);
}
