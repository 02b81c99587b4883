package kd.isc.iscb.util.io;

/**
 * 逐个写出对象的写入器，写完后调用 commit 提交或 rollback 回滚，最后 close。
 */
public interface ObjectWriter<T> extends AutoCloseable {

	void write(T value);

	void commit();

	/**
	 * 回滚已写出但未提交的对象
	 *
	 * @return 是否已处理（回滚成功）
	 */
	boolean rollback(Throwable error);

	@Override
	void close();
}
