/*
 * Wraps one data copy execution as a Job. Its settings serialize to JSON in getParam and are read
 * back through the map constructor. run creates a DataCopyThread for the execution and keeps it in
 * a volatile field only while it runs. The progress methods read that field, and while no run is
 * in progress the field is null and both return null.
 */
package kd.isc.iscb.platform.core.dc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Json;

/**
 * 执行一个数据集成执行实例（isc_data_copy_execution）的后台任务
 */
public class DataCopyJob implements Job {

	public static final JobFactory FACTORY = new DataCopyJobFactory();

	private static final String ID = "id";
	private static final String HAS_DATA = "has_data";
	private static final String FIRST = "first";
	private static final String MUTEX = "mutex";

	private final String title;
	private final long executionId;
	private final boolean hasData;
	private final boolean first;
	private final long mutex;
	/**
	 * Volatile so that progress readers on other threads see the current thread object. Transient
	 * so that it is never part of serialized state.
	 */
	private transient volatile DataCopyThread thread;

	/**
	 * @param title       执行实例编码
	 * @param hasData     执行实例是否带有推送的源数据
	 * @param executionId 执行实例ID
	 * @param first       是否首次执行
	 * @param mutex       任务互斥锁，0 表示不互斥
	 */
	public DataCopyJob(String title, boolean hasData, long executionId, boolean first, long mutex) {
		this.title = title;
		this.hasData = hasData;
		this.executionId = executionId;
		this.first = first;
		this.mutex = mutex;
	}

	DataCopyJob(String title, Map<String, Object> params) {
		// Reads the same four keys that getParam writes.
		this(title, D.x(params.get(HAS_DATA)), D.l(params.get(ID)), D.x(params.get(FIRST)), D.l(params.get(MUTEX)));
	}

	@Override
	public String getParam() {
		Map<String, Object> params = new LinkedHashMap<String, Object>(4);
		params.put(ID, executionId);
		params.put(HAS_DATA, hasData);
		params.put(FIRST, first);
		params.put(MUTEX, mutex);
		return Json.toString(params);
	}

	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * 推送数据的执行实例数据量小，作为短小任务执行
	 */
	@Override
	public boolean isLightTask() {
		return hasData;
	}

	@Override
	public long getMutex() {
		return mutex;
	}

	@Override
	public long getOwnerId() {
		return executionId;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		DataCopyThread t = new DataCopyThread(executionId, first);
		// Published before run, so progress is visible for the whole run. It is cleared in finally
		// even if run throws.
		this.thread = t;
		try {
			t.run();
		} finally {
			this.thread = null;
		}
	}

	@Override
	public String refreshProgress() {
		Counter c = getCounter();
		if (c == null) {
			return null;
		}
		return String.format(ResManager.loadKDString("%1$s/%2$s，其中：成功 %3$s条，忽略 %4$s条，失败 %5$s条。", "DataCopyJob_0",
				"isc-iscb-platform-core", new Object[0]), getCompleted(c), c.getTotalCount(), c.getSuccessCount(),
				c.getIgnoredCount(), c.getFailedCount());
	}

	@Override
	public Progress getRealtimeProgress() {
		Counter c = getCounter();
		if (c == null) {
			return null;
		}
		return new Progress(c.getTotalCount(), getCompleted(c), refreshProgress());
	}

	private Counter getCounter() {
		// Read once into a local, so a concurrent clear between the null check and the call cannot
		// cause a null dereference.
		DataCopyThread t = this.thread;
		return t == null ? null : t.getCounter();
	}

	private static int getCompleted(Counter c) {
		// Counts every processed row. For example, 7 succeeded, 2 failed and 1 ignored give 10,
		// shown as "10/20" against a total of 20.
		return c.getSuccessCount() + c.getFailedCount() + c.getIgnoredCount();
	}
}
