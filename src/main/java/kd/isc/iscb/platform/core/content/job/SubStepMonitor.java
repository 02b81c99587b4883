/*
 * Tracks checked-versus-total progress for one resource type during a content search and formats
 * it as a progress line.
 */
package kd.isc.iscb.platform.core.content.job;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.content.ResourceType;

public class SubStepMonitor {
	private ResourceType type;
	private volatile long total;
	private AtomicLong checked = new AtomicLong(0);

	/**
	 * The type's count() is called once here, so the total is fixed for the whole run.
	 */
	public SubStepMonitor(ResourceType type) {
		this.type = type;
		this.total = type.count();
	}

	public long getTotal() {
		return this.total;
	}

	public ResourceType getType() {
		return this.type;
	}

	public void incCheckedCount() {
		this.checked.incrementAndGet();
	}

	public String getStepProgress() {
		String format = ResManager.loadKDString("正在检索资源【%1$s】... %2$s/%3$s", "SubStepMonitor_1", "isc-iscb-platform-core");
		return String.format(format, type.getTitle(), checked.get(), total);
	}
}
