/*
 * Publishes sync progress to the page cache for one page id. The cache key startprogress works as
 * a switch: when it is absent, refresh only counts; the value "false" makes refresh return -1 as a
 * stop signal. refresh writes a two-decimal percentage under progress, and notifyError sets an
 * error text, turns the switch off and forces progress to 100.
 */
package kd.isc.iscb.platform.core.meta;

import java.text.NumberFormat;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.Assert;
import kd.bos.util.StringUtils;

public class SyncProgressRefresher implements ProgressRefresher {
	private static Log logger = LogFactory.getLog(SyncProgressRefresher.class);
	protected PageCache pageCache;

	public SyncProgressRefresher(String pageId) {
		Assert.notNull(pageId, ResManager.loadKDString("pageId不允许为空!", "SyncProgressRefresher_0", "isc-iscb-platform-core"));
		this.pageCache = new PageCache(pageId);
	}

	/**
	 * Leaves pageCache null, so a subclass must assign it before any method is called.
	 */
	protected SyncProgressRefresher() {
	}

	/**
	 * Returns the incremented index, or -1 on stop. For example, i = 4 and total = 9 give i = 5
	 * and (5 + 1) × 100 / (9 + 1) = 60, formatted with the default locale as "60.00".
	 */
	public int refresh(int i, int total) {
		i++;
		try {
			String startprogress = this.pageCache.get("startprogress");
			if (startprogress == null) {
				return i;
			}

			// The cap keeps the value at 100 when the index runs past total.
			float v = Math.min(100.0F, (i + 1) * 100.0F / (total + 1));
			String progress = getNumberFormatter().format(v);
			this.pageCache.put("progress", progress);

			return isStop() ? -1 : i;
		} catch (Throwable e) {
			logger.warn(e);
		}
		return i;
	}

	public void reset() {
		this.pageCache.put("text", null);
	}

	public void notifyError() {
		this.pageCache.put("text", ResManager.loadKDString("同步出现异常!","SyncProgressRefresher_1","isc-iscb-platform-core"));
		this.pageCache.put("startprogress", "false");
		this.pageCache.put("progress", "100");
	}

	protected boolean isStop() {
		String startProgress = this.pageCache.get("startprogress");
		// Only the exact value "false" means stop; any other text, or a missing value, does not.
		return (!StringUtils.isBlank(startProgress)) && ("false".equals(startProgress));
	}

	/**
	 * A new formatter is built on each call, so callers never share a NumberFormat instance.
	 */
	protected static NumberFormat getNumberFormatter() {
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		return numberFormat;
	}
}
