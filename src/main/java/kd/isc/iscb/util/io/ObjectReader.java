package kd.isc.iscb.util.io;

/**
 * 逐个读取对象的读取器，读完时 read 返回 null。
 */
public interface ObjectReader<T> extends AutoCloseable {

	/** 读取下一个对象，没有更多对象时返回 null */
	T read();

	/** 对象总数，事先未知时返回 -1 */
	int getTotalCount();

	@Override
	void close();
}
