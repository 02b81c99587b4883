package kd.isc.iscb.util.io;

/**
 * 空读取器：没有任何对象
 */
public class NullObjectReader<T> implements ObjectReader<T> {

	@Override
	public T read() {
		return null;
	}

	@Override
	public int getTotalCount() {
		return 0;
	}

	@Override
	public void close() {
		// 无资源需要释放
	}
}
