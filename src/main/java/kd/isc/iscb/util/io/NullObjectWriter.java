package kd.isc.iscb.util.io;

/**
 * 空写入器：丢弃写出的对象
 */
public class NullObjectWriter<T> implements ObjectWriter<T> {

	@Override
	public void write(T value) {
		// 丢弃
	}

	@Override
	public void commit() {
		// 无需提交
	}

	@Override
	public boolean rollback(Throwable error) {
		return true;
	}

	@Override
	public void close() {
		// 无资源需要释放
	}
}
