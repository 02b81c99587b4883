/*
 * Per-thread switch and ordered list for dependency objects restored from ES. Open and close must
 * be paired on the same thread.
 */
package kd.isc.iscb.platform.core.log.es;

import java.util.LinkedList;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 还原ES日志时记录依赖对象的开关（按线程）：
 * 打开后，还原过程中从ES一并还原的被引用对象按还原顺序记录下来，由调用方在主对象之前保存
 */
public class RecordDependencySwith {

	private static final ThreadLocal<LinkedList<DynamicObject>> dependObjs = new ThreadLocal<LinkedList<DynamicObject>>();

	public static void openRecordDependObjs() {
		// Opening again discards any list already recorded on this thread.
		dependObjs.set(new LinkedList<DynamicObject>());
	}

	public static void closeRecordDependObjs() {
		// Removing the value keeps a pooled thread from carrying the list into later work.
		dependObjs.remove();
	}

	/** 是否正在记录依赖对象（即正式还原，而非预览） */
	public static boolean needRecord() {
		return dependObjs.get() != null;
	}

	public static LinkedList<DynamicObject> getDependObjs() {
		LinkedList<DynamicObject> list = dependObjs.get();
		// When recording is off, a new empty list is returned, so anything added to it is not
		// kept.
		return list == null ? new LinkedList<DynamicObject>() : list;
	}

	public static void recordDependObjIfNeeded(DynamicObject obj) {
		LinkedList<DynamicObject> list = dependObjs.get();
		// Ignored when recording is off or obj is null; addLast keeps the restore order.
		if (list != null && obj != null) {
			list.addLast(obj);
		}
	}
}
