/*
 * Runs a background job that pulls integration solutions from a cloud service and imports them
 * locally, counting each one as a success, a failure or an omission. run chooses its path by the
 * param string. The literal "update_solution_list" pages through the list API until a page comes
 * back empty and imports each solution through ImportDynamicObject. Any other value is used as an
 * API address: the list it returns is saved through SolutionUtil, and the ids saved are then
 * passed to SolutionSyncCloudUtil. The three counters and the current label are written while run
 * works and read by the progress and summary methods.
 */
package kd.isc.iscb.platform.core.solution;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.imp.SolutionSyncCloudUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class UpdateCloudSolutionJob implements Job {
	private static final Log LOGGER = LogFactory.getLog(UpdateCloudSolutionJob.class);

	public static final UpdateCloudSolutionJobFactory FACTORY = new UpdateCloudSolutionJobFactory();

	private final String param;

	private final String title;

	public UpdateCloudSolutionJob(String title, String param) {
		this.title = title;
		this.param = param;
	}

	/**
	 * Nothing in this class reassigns total, so getRealtimeProgress measures completed against
	 * 10000 however many solutions arrive.
	 */
	private volatile int total = 10000;
	private final AtomicInteger success = new AtomicInteger(0);
	private final AtomicInteger failed = new AtomicInteger(0);
	private final AtomicInteger omitted = new AtomicInteger(0);
	/**
	 * Set before each try block, so the label still names a solution whose save then fails.
	 */
	private String current;

	@Override
	public String getParam() {
		return param;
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
		return current;
	}

	@Override
	public long getOwnerId() {
		// Hashes a fixed string, so every instance of this job reports the same owner id.
		return Math.abs(Hash.mur64("UpdateCloudSolutionJob".getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public Progress getRealtimeProgress() {
		// All three outcomes count as completed, so failed and omitted solutions also advance
		// progress.
		int completed = success.get() + failed.get() + omitted.get();
		return new Progress(total, completed, current);
	}

	@Override
	public String getJobSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("成功：", "UpdateCloudSolutionJob_0", "isc-iscb-platform-core", new Object[0])).append(success);
		// The failure and omission parts are added only when nonzero. For example, 5 successes, 0
		// failures and 2 omissions give the success part with 5, then the omission part with 2 and
		// its version note.
		if (failed.get() > 0) {
            sb.append(ResManager.loadKDString("；失败：", "UpdateCloudSolutionJob_1", "isc-iscb-platform-core", new Object[0])).append(failed);
        }
		if (omitted.get() > 0) {
            sb.append(String.format(ResManager
                    .loadKDString("；忽略：%1$s，云端方案版本号小于或等于本地版本号。", "UpdateCloudSolutionJob_2", "isc-iscb-platform-core", new Object[0]),
                    omitted));
        }
		return sb.toString();
	}

	@Override
	public void run() {
		// param must be non-null here, because equals is called on it.
		if (param.equals("update_solution_list")) {
			SolutionUtil.updateSolutionCategory(); //更新方案分类
			updateSolution();
		} else {
			SolutionUtil.updateSolutionCategory(); //更新方案分类
			SolutionUtil.updateSolutionDomain();

			List<Map<String, Object>> solutionList = PublicResourceUtil.queryListByGet(param, null);
			newSaveSolution(solutionList);//保存方案
		}
	}

	private void updateSolution() {
		String api = "kapi/v2/kdec/iscb/isc_solution_center/query_solution_list";
		// Pre-incrementing from 0 makes the first request page 1, and the loop ends at the first
		// empty page.
		int pageNo = 0;
		List<Map<String, Object>> list = querySolutionByPage(api, ++pageNo);
		while (list.size() != 0) {
			saveSolution(list);
			list = querySolutionByPage(api, ++pageNo);
		}
	}

	private void saveSolution(List<Map<String, Object>> solutions) {
		for (Map<String, Object> solution : solutions) {
			Object name = solution.get("name");
            current = String.format(ResManager.loadKDString("云资源更新：解决方案（%s)", "UpdateCloudSolutionJob_11", "isc-iscb-platform-core", new Object[0]),
                    name);

			// Each solution is isolated by its own try block, so one failure is counted and logged
			// and the loop carries on with the next.
			try {
				if (SolutionUtil.isOmitted(solution)) {
					omitted.incrementAndGet();
					continue;
				}
				saveSolution(solution);
				success.incrementAndGet();
			} catch (Exception e) {
				failed.incrementAndGet();
				LOGGER.error("UpdateCloudSolutionJob," + "更新云端解决方案[" + name + "]失败。" + StringUtil.getCascadeMessage(e), e);
			}
		}
	}

	private static List<Map<String, Object>> querySolutionByPage(String api, int pageNo) {
		Map<String, Object> param = new HashMap<>(2);
		param.put("pageSize", PublicResourceUtil.DEFAULT_PAGE_SIZE);
		param.put("pageNo", pageNo);
		return PublicResourceUtil.queryListByGet(api, param);
	}

	/**
	 * The logo step runs before serialization, so any change it makes to the map is part of the
	 * JSON that is imported.
	 */
	private void saveSolution(Map<String, Object> solution) {
		SolutionUtil.uploadLogo(solution);
		preHandleData(solution);
		ImportDynamicObject.innerImport(Json.toString(solution));
	}

	private void newSaveSolution(List<Map<String, Object>> solutions) {
		List<Long> solutionIds = new ArrayList<>(solutions.size());
		for (Map<String, Object> solution : solutions) {
			Object name = solution.get("name");
            current = String.format(ResManager.loadKDString("云资源更新：解决方案（%s）", "UpdateCloudSolutionJob_12", "isc-iscb-platform-core", new Object[0]),
                    name);

			try {
				if (SolutionUtil.isOmitted(solution)) {
					omitted.incrementAndGet();
					continue;
				}
				SolutionUtil.saveSolutionAndResource(solution);// 保存解决方案
				success.incrementAndGet();
				// Only ids of successful saves are collected, and the upload after the loop runs
				// once even when the list is empty or nothing succeeded.
				solutionIds.add(D.l(solution.get("id")));
			} catch (Exception e) {
				failed.incrementAndGet();
				LOGGER.error("UpdateCloudSolutionJob," + "更新云端解决方案[" + name + "]失败。" + StringUtil.getCascadeMessage(e), e);
			}
		}
		//上传下载信息到中心云
		SolutionSyncCloudUtil.uploadSolutionDownLoadInfo(solutionIds);
	}

	/**
	 * Replaces both resource lists with empty lists so no resources are imported with the header.
	 * It also tags the map as a non-reference isc_solution_center_m record keyed by the numeric
	 * id.
	 */
	private void preHandleData(Map<String, Object> solution) {
		solution.put("main_resources", Collections.emptyList());
		solution.put("ref_resources", Collections.emptyList());
		solution.put("$id", D.l(solution.get("id")));
		solution.put("$entityname", "isc_solution_center_m");
		solution.put("$isref", Boolean.FALSE);
	}
}
