/*
 * Captures one HTTP request per thread. The caller opens recording, runs the script whose
 * functions call record, reads the item with getHttpItem, and then closes. Because a ThreadLocal
 * holds the recorder, concurrent threads never see each other's items; closeRecording removes the
 * recorder from the thread.
 */
package kd.isc.iscb.platform.core.api.quick;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 记录脚本中发出的HTTP请求（由 quick.stub 中的替代函数记录，不真正发送），用于由脚本生成API请求
 */
public class HttpRecorder {
	private static final ThreadLocal<HttpRecorder> CURRENT = new ThreadLocal<HttpRecorder>();

	private HttpItem item;

	private HttpRecorder() {
	}

	public static void openRecording() {
		// Replaces any recorder still on the thread, dropping its item.
		CURRENT.set(new HttpRecorder());
	}

	public static void closeRecording() {
		CURRENT.remove();
	}

	/** 记录一次请求，同一次记录中以最后一次请求为准 */
	public static void record(HttpItem item) {
		HttpRecorder recorder = CURRENT.get();
		if (recorder == null) {
			// A record call outside an open recording fails instead of being ignored.
			throw new IscBizException(ResManager.loadKDString("当前没有开启HTTP请求记录。", "HttpRecorder_0",
					"isc-iscb-platform-core", new Object[0]));
		}
		// Overwrites any earlier item, so only the last request the script made is kept.
		recorder.item = item;
	}

	/** 取得记录的请求，脚本中没有发出请求时报错 */
	public static HttpItem getHttpItem() {
		HttpRecorder recorder = CURRENT.get();
		if (recorder == null || recorder.item == null) {
			throw new IscBizException(ResManager.loadKDString("脚本中没有找到HTTP请求（HttpAccess、HttpGet、HttpPost、HttpInvoke）。",
					"HttpRecorder_1", "isc-iscb-platform-core", new Object[0]));
		}
		return recorder.item;
	}
}
