/*
 * Runs a keyword search over integration resources as a background job and reports its progress
 * while it runs. run() goes through four phases in a fixed order. It clears old match results,
 * counts each resource type through a SubStepMonitor, passes itself to each type's search, and
 * then marks the job complete. The volatile phase and checkingType fields, together with the
 * atomic counters, are shared with the progress methods. Those methods read them while the search
 * is still running. The job can be rebuilt from the JSON in getParam through the map constructor.
 */
package kd.isc.iscb.platform.core.content.job;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.content.ResourceType;
import kd.isc.iscb.platform.core.content.SearchUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class ContentSearchJob implements Job {
	public static final JobFactory FACTORY = new ContentSearchJobFactory();
	private long jobOwnerId;
	private String pageId;
	private String title;
	private String metaType;
	private String keyword;
	private String user;
	private List<ResourceType> resourceTypes;
	/**
	 * Keyed by ResourceType.name(); filled in calcTotal and read for the type currently being
	 * searched.
	 */
	private volatile Map<String, SubStepMonitor> typeToMonitorMap;
	/**
	 * Volatile so that progress calls on other threads see the current phase; it stays null until
	 * run() starts.
	 */
	private volatile Phase phase;
	/**
	 * The type whose search is running; incCheckedCount and the SEARACH_EACH_TYPE summary use it
	 * to pick the matching monitor.
	 */
	private volatile ResourceType checkingType;
	private AtomicLong total = new AtomicLong(0);
	private AtomicLong checked = new AtomicLong(0);
	private AtomicLong	matched	= new AtomicLong(0);

	protected AtomicLong	omitted	= new AtomicLong(0);

	/**
	 * Creates a new job and captures the user name from the current request context, so the
	 * summaries can show who started the search.
	 */
	public ContentSearchJob(long jobOwnerId, String title, String pageId, String metaType, String keyword) {
		this.jobOwnerId = jobOwnerId;
		this.pageId = pageId;
		this.title = title;
		this.metaType = D.s(metaType);
		this.keyword = keyword;
		this.user = RequestContext.get().getUserName();
		this.resourceTypes = getResourceTypes();

		this.typeToMonitorMap = new ConcurrentHashMap<String, SubStepMonitor>(resourceTypes.size());
	}

	/**
	 * Restores a job from the map that getParam serialises, so the keys here must stay the same as
	 * those written there; the title is not in that map and is passed separately.
	 */
	public ContentSearchJob(Map<?, ?> params, String title) {
		this.pageId = D.s(params.get("pageId"));
		this.keyword = D.s(params.get("keyword"));
		this.metaType = D.s(params.get("metaType"));
		this.jobOwnerId = D.l(params.get("jobOwnerId"));
		this.title = title;
		this.user = D.s(params.get("user"));
		this.resourceTypes = getResourceTypes();

		this.typeToMonitorMap = new ConcurrentHashMap<String, SubStepMonitor>(resourceTypes.size());
	}

	@Override
	public String getParam() {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("pageId", this.pageId);
		params.put("metaType", this.metaType);
		params.put("keyword", this.keyword);
		params.put("jobOwnerId", this.jobOwnerId);
		params.put("user", this.user);
		return Json.toString(params);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	public String getKeyword() {
		return keyword;
	}

	/**
	 * A null metaType means all resource types are searched; any other value must be an exact
	 * ResourceType constant name, or valueOf throws IllegalArgumentException.
	 */
	private List<ResourceType> getResourceTypes() {
		if (this.metaType == null) {
			return Arrays.asList(ResourceType.values());
		}
		return Collections.singletonList(ResourceType.valueOf(this.metaType));
	}

	@Override
	public long getOwnerId() {
		return jobOwnerId;
	}

	/**
	 * The order matters: totals must be counted and the monitors registered before doSearch,
	 * because the per-type counters look them up by name.
	 */
	@Override
	public void run() {
		deleteHistory();
		calcTotal();
		doSearch();
		markComplete();
	}

	private void markComplete() {
		setPhase(Phase.COMPLETE);
	}

	private void deleteHistory() {
		setPhase(Phase.DELETE_HISTORY);
		SearchUtil.clearMatchResultTable();
	}

	/**
	 * The job checks for cancellation before each type, so it can stop between types but not
	 * during one; checkingType is set before search so that counts made during it go to that type.
	 */
	private void doSearch() {
		for (ResourceType type : resourceTypes) {
			SignalManager.checkCancelSignal();
			setPhase(Phase.SEARACH_EACH_TYPE);
			checkingType = type;
			type.search(this);
		}
	}

	/**
	 * Adds the per-type counts into the overall total, so types with 30 and 50 resources give a
	 * total of 80.
	 */
	private void calcTotal() {
		setPhase(Phase.CALC_TOTAL);
		for (ResourceType type : resourceTypes) {
			SubStepMonitor monitor = new SubStepMonitor(type);
			total.addAndGet(monitor.getTotal());
			typeToMonitorMap.put(type.name(), monitor);
		}
	}

	private void setPhase(Phase phase) {
		this.phase = phase;
	}

	/**
	 * Increments both the overall counter and the counter of the type currently being searched;
	 * calcTotal must already have run and checkingType must be set.
	 */
	public void incCheckedCount() {
		this.checked.incrementAndGet();
		getSubStepMonitor().incCheckedCount();
	}

	private SubStepMonitor getSubStepMonitor() {
		return typeToMonitorMap.get(this.checkingType.name());
	}

	public void incMatchedCount() {
		this.matched.incrementAndGet();
	}

	@Override
	public String getJobSummary() { // 显示结束时的摘要
		return phase.generateSummary(this);
	}

	@Override
	public String refreshProgress() { // 显示实时进度
		return phase.generateSummary(this);
	}

	@Override
	public Progress getRealtimeProgress() { // 显示实时进度
		// After completion the checked count is also reported as the total, so the bar reads full.
		// For example, with total 120 and checked 115 it shows 115/115.
		long totalCount = this.phase == Phase.COMPLETE ? checked.get() : total.get();
		return new Progress(totalCount, checked.get(), phase.generateSummary(this));
	}

	/**
	 * Builds the first summary line from user, keyword, checked/total and matched; callers append
	 * the per-type progress or the completion text after it.
	 */
	private String getMainSummary() {
		String format = ResManager.loadKDString("%1$s正在使用关键词【%2$s】检索资源，%3$s/%4$s， 匹配：%5$s", "ContentSearchJob_1", "isc-iscb-platform-core");
		String summary = String.format(format, this.user, this.keyword, checked.get(), total, matched.get());
		return summary + "\r\n";
	}

	/**
	 * Each phase produces its own progress text; SEARACH_EACH_TYPE relies on checkingType being
	 * set when it is asked.
	 */
	private enum Phase {
		DELETE_HISTORY {
			@Override
			String generateSummary(ContentSearchJob job) {
				return getDeleteHistoryDesc();
			}

			private String getDeleteHistoryDesc() {
				return ResManager.loadKDString("正在清理历史内容检索结果...", "ContentSearchJob_2", "isc-iscb-platform-core");
			}
		},
		CALC_TOTAL {
			@Override
			String generateSummary(ContentSearchJob job) {
				return getCalcTotalDesc();
			}

			private String getCalcTotalDesc() {
				return ResManager.loadKDString("正在计算集成资源总数...", "ContentSearchJob_3", "isc-iscb-platform-core");
			}
		},
		SEARACH_EACH_TYPE {
			@Override
			String generateSummary(ContentSearchJob job) {
				return job.getMainSummary() + job.getSubStepMonitor().getStepProgress();
			}
		},
		COMPLETE {
			@Override
			String generateSummary(ContentSearchJob job) {
				String s = ResManager.loadKDString("内容检索完成", "ContentSearchJob_4", "isc-iscb-platform-core");
				return job.getMainSummary() + s;
			}
		};
		abstract String generateSummary(ContentSearchJob job);
	}

}
