/*
 * Imports the .dts resource files packed in the jar that holds the platform's Stub class, limited
 * to entries under a given package prefix. run opens that jar as a zip and first counts the
 * matching entries so progress has a total. It then feeds each one to
 * ImportDynamicObject.innerImport, counting successes and failures in atomic counters. Progress
 * text and the summary are rebuilt from those counters during the loop, so they can be read from
 * another thread. If any entry failed, the collected messages are raised as one IscBizException
 * after every entry has been tried.
 */
package kd.isc.iscb.platform.core.imp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.ClassInfo;
import kd.isc.iscb.util.script.misc.log.Logger;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

public class JarResourceImportJob implements Job {

	/**
	 * Shared factory instance returned by getFactory for every job of this type.
	 */
	public static final JarResourceImportJobFactory FACTORY = new JarResourceImportJobFactory();

	private String title;
	/**
	 * Prefix matched against raw zip entry names; it is also the job parameter and the input of
	 * the owner id.
	 */
	private String _package;

	/**
	 * Last entry name plus the running summary, written by the import loop and read by
	 * refreshProgress and getRealtimeProgress.
	 */
	private transient volatile String progress;
	private volatile int total;
	private AtomicInteger count = new AtomicInteger(0);
	private AtomicInteger failedCount = new AtomicInteger(0);
	private AtomicInteger succeedCount = new AtomicInteger(0);

	public JarResourceImportJob(String title, String _package) {
		this._package = _package;
		this.title = title;
	}

	@Override
	public long getOwnerId() {
		// Jobs for the same package string get the same owner id, since the id is a hash of its
		// UTF-8 bytes.
		return Hash.mur64(_package.getBytes(D.UTF_8));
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
	public String refreshProgress() {
		return progress;
	}

	@Override
	public Progress getRealtimeProgress() {
		return new Progress(total, count.get(), progress);
	}
	
	@Override
	public String getJobSummary() {
		// The failure line is added only once at least one entry has failed.
		if (failedCount.get() > 0) {
			return String.format(ResManager.loadKDString("成功：%s", "JarResourceImportJob_0", "isc-iscb-platform-core"), succeedCount.get()) + "\n"
					+ String.format(ResManager.loadKDString("失败：%s", "JarResourceImportJob_1", "isc-iscb-platform-core"), failedCount.get()) + "\n";
		}
		return String.format(ResManager.loadKDString("成功：%s", "JarResourceImportJob_0", "isc-iscb-platform-core"), succeedCount.get()) + "\n";
	}

	@Override
	public void run() {
		try {
			// The resource URL points into the archive holding Stub.class, so only that archive is
			// scanned.
			String url = getClass().getClassLoader().getResource("kd/isc/iscb/platform/res/Stub.class").toString();
			ZipFile zip = ClassInfo.getZipFile(url);
			try {
				// total is set before importing so getRealtimeProgress has its denominator from
				// the first entry on.
				this.total = scan(zip);

				List<String> exceptions = doImporting(zip);
				// Failures do not stop the loop; they are reported together here once all entries
				// were tried.
				if (failedCount.get() > 0) {
					throw new IscBizException(buildErrorMessage(exceptions));
				}
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	/**
	 * 构建错误提示
	 * 
	 * @param exceptions
	 * @return 错误信息
	 */
	public String buildErrorMessage(List<String> exceptions) {
		StringBuilder sb = new StringBuilder();
		sb.append(getJobSummary());
		for (String exception : exceptions) {
			sb.append(exception).append('\n');
		}
		// The text is the summary followed by one numbered line per failure, such as "1、message",
		// passed through StringUtil.trim with a limit of 255.
		return StringUtil.trim(sb.toString(), 255);
	}

	/**
	 * 执行导入
	 * 
	 * @param zip
	 * @return 导入失败的错误信息
	 * @throws IOException
	 */
	private List<String> doImporting(ZipFile zip) throws IOException {
		Enumeration<? extends ZipEntry> it = zip.entries();
		List<String> exceptions = new ArrayList<String>();
		while (it.hasMoreElements()) {
			ZipEntry e = it.nextElement();
			String name = e.getName();

			// Updated for every entry, matching or not, using only the part of the name after the
			// last '/'.
			progress = name.substring(name.lastIndexOf('/') + 1) + '\n' + getJobSummary();
			if (isRequiredResource(name)) {
				// Cancellation is checked only before each matching entry.
				SignalManager.checkCancelSignal();
				try {
					ImportDynamicObject.innerImport(zip.getInputStream(e));
					succeedCount.incrementAndGet();
				} catch (IscBizException ex) {
					// Numbering comes from failedCount, so the first failure is "1、", the second
					// "2、".
					exceptions.add(failedCount.incrementAndGet() + "、" + StringUtil.getCascadeMessage(ex));

					Logger logger = LoggerFactory.REF.get().getLogger(JarResourceImportJob.class);
					logger.warn("imported dts failed," + StringUtil.getCascadeMessage(ex), ex);
				}
				// count advances on both outcomes, so it equals total once every matching entry
				// has been tried.
				count.incrementAndGet();
				D.sleep(50);
			}
		}
		return exceptions;
	}

	/**
	 * 判断是否需要的资源文件
	 * 
	 * @param name
	 *            资源文件名
	 * @return 如果是需要的资源文件，为true；否则为false
	 */
	private boolean isRequiredResource(String name) {
		// Same test as scan uses, so the counted total and the imported entries agree.
		return name.endsWith(".dts") && name.startsWith(_package);
	}

	/**
	 * 从给定的入口进行扫描，返回需要导入的文件数
	 * @param zip
	 * 		资源所在的zip文件
	 * @return 需要导入的文件数
	 */
	private int scan(ZipFile zip) {
		Enumeration<? extends ZipEntry> it = zip.entries();
		int total = 0;
		while (it.hasMoreElements()) {
			ZipEntry e = it.nextElement();
			String name = e.getName();
			if (isRequiredResource(name)) {
				total++;
			}
		}
		return total;
	}
}
