/*
 * Synchronises preset microservice registrations from .dts files in the jar that holds the Stub
 * class, limited to entries under a package prefix. Each matching file is read as text and split
 * into one JSON object per line, and every object is passed to ImportDynamicObject.executeImport.
 * Only objects whose $entityname is isc_apic_mservice count toward total and success, while any
 * object whose import throws counts as failed. A failed import is logged and skipped, so run does
 * not throw because of it.
 */
package kd.isc.iscb.platform.core.imp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.misc.ClassInfo;

public class MServiceImportJob implements Job {

	private static final Log LOGGER = LogFactory.getLog(MServiceImportJob.class);
	public static final MServiceImportJobFactory FACTORY = new MServiceImportJobFactory();

	private String title;
	private String _package;

	/**
	 * Grows file by file as each file is read, so it is final only after the last file.
	 */
	private volatile AtomicInteger total = new AtomicInteger(0);
	private final AtomicInteger success = new AtomicInteger(0);
	private final AtomicInteger failed = new AtomicInteger(0);

	public MServiceImportJob(String title, String _package) {
		this.title = title;
		this._package = _package;
	}

	@Override
	public long getOwnerId() {
		return Hash.mur64(_package.getBytes(D.UTF_8));
	}

	@Override
	public String getJobSummary() {
		StringBuilder builder = new StringBuilder();
		// The AtomicInteger counters are formatted with %s, which prints their current values.
		builder.append(String.format(ResManager.loadKDString("同步完成，总数：%1$s；成功：%2$s", "MServiceImportJob_0",
				"isc-iscb-platform-core"), total, success));
		if (failed.get() > 0) {
			builder.append('；');
			// The current request's traceId is included so the logged failures can be found in
			// monitor.
			builder.append(String.format(ResManager.loadKDString("失败：%1$s。\n请根据traceId：%2$s在monitor查看原因",
					"MServiceImportJob_2", "isc-iscb-platform-core"), failed, RequestContext.get()
					.getTraceId()));
		}
		return builder.toString();
	}

	@Override
	public String getParam() {
		return _package;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public Progress getRealtimeProgress() {
		MultiLangEnumBridge multiLangEnumBridge = new MultiLangEnumBridge("同步中，总计：%1$s，成功：%2$s， 失败：%3$s", "MServiceImportJob_12", "isc-iscb-platform-core");
		String s = String.format(multiLangEnumBridge.loadKDString(), total, success.get(), failed.get());
		// Processed is success plus failed; because failed also counts objects of other entities,
		// it can exceed total.
		return new Progress(total.get(), success.get() + failed.get(), s);
	}

	@Override
	public void run() {
		try {
			String url = getClass().getClassLoader()
					.getResource("kd/isc/iscb/platform/res/Stub.class")
					.toString();
			ZipFile zip = ClassInfo.getZipFile(url);
			try {
				this.doImporting(zip);
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	private void doImporting(ZipFile zip) throws IOException {
		Enumeration<? extends ZipEntry> it = zip.entries();
		while (it.hasMoreElements()) {
			ZipEntry e = it.nextElement();
			String name = e.getName();

			if (!isRequiredResource(name)) continue;

			SignalManager.checkCancelSignal();
			InputStream dtsFileInputStream = zip.getInputStream(e);
			String dtsFileContent = NetUtil.readText(dtsFileInputStream);
			List<String> dts = toList(dtsFileContent);
			// The file's microservice objects are added to total before any of its objects is
			// imported.
			this.total.addAndGet(this.getTotal(dts));
			for (String dt : dts) {
				Map<String, Object> dtMap = (Map<String, Object>) Json.toObject(dt);
				try {
					ImportDynamicObject.executeImport(dtMap);
					// Read after the import succeeded; a missing $entityname here throws and is
					// counted as failed.
					String entityName = dtMap.get("$entityname").toString();
					if ("isc_apic_mservice".equals(entityName)) {
						this.success.incrementAndGet();
					}
				} catch (Exception ex) {
					this.failed.incrementAndGet();
					// When the message carries the duplicate-combination text, a warning about the
					// uniqueness check on microservice registration is logged instead of the
					// generic one.
					if (ex.getMessage() != null && ex.getMessage().contains("组合值与其他表单重复，请至少修改一项")) {
						LOGGER.warn("同步预置集成云微服务失败，微服务登记有唯一性校验，请检查已登记的非预置集成云微服务。如果该微服务不需要使用预置的，则该错误可以忽略。"
								, ex);
						continue;
					}
					LOGGER.warn("同步预置集成云微服务失败。", ex);
				}
			}

			D.sleep(50);
		}
	}

	private int getTotal(List<String> dts) {
		int total = 0;
		for (String dt : dts) {
			// A line Json.toObject cannot parse, or an object without $entityname, throws here
			// before any object of the file is imported, ending the job.
			Map<String, Object> dtMap = (Map<String, Object>) Json.toObject(dt);
			String entityName = dtMap.get("$entityname").toString();
			if ("isc_apic_mservice".equals(entityName)) {
				total++;
			}
		}
		return total;
	}

	private boolean isRequiredResource(String name) {
		return name.endsWith(".dts") && name.startsWith(_package);
	}

	// 按换行拆分dts文件内容，每行一个数据对象
	private static List<String> toList(String s) {
		// For "x\ny", j is 1 and "x" is added; the next search from index 3 finds nothing, and the
		// tail "y" is added after the loop. If the text starts with a newline, j is 0, the loop
		// never runs and the whole text is one piece.
		int i = 0;
		int j = s.indexOf('\n');
		ArrayList<String> dts = new ArrayList<String>(16);
		while (j > 0) {
			appendDynamicObject(dts, s, i, j);
			i = j + 1;
			j = s.indexOf('\n', i + 1);
		}
		appendDynamicObject(dts, s, i, s.length());
		return dts;
	}

	private static void appendDynamicObject(ArrayList<String> dts, String s, int i, int j) {
		// Pieces for which D.s returns null are dropped.
		String o = D.s(s.substring(i, j));
		if (o != null) {
			dts.add(o);
		}
	}

}
