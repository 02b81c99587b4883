/*
 * Fetches one solution by id from the cloud query_resources_by_id API and imports it locally
 * unless SolutionUtil.isOmitted skips it. The outcome is recorded in two flags and the current
 * name. run only calls updateSolution; getJobSummary later reads the flags and name to report
 * success, omission, or that the cloud had nothing. Any exception is logged and rethrown as
 * IscBizException naming the requested id.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class UpdateResourceListJob implements Job {
	/**
	 * Uses UpdateCloudSolutionJob's class, so these messages are logged under that logger name.
	 */
	private static final Log LOGGER = LogFactory.getLog(UpdateCloudSolutionJob.class);

	public static final JobFactory FACTORY = new UpdateResourceListJobFactory();

	private final String param;

	private final String title;
	//是否更新成功
	private boolean success = false;

	/**
	 * When both flags stay false, either the cloud returned nothing or an exception was thrown.
	 */
	private boolean omitted = false;
	private String current;

	public UpdateResourceListJob(String title, String param) {
		this.title = title;
		this.param = param;
	}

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
        // current is null until a solution is found, so the text shows "null" before then.
        return String.format(ResManager.loadKDString("正在更新方案包：%s", "UpdateResourceListJob_8", "isc-iscb-platform-core", new Object[0]), current);
	}

	@Override
	public String getJobSummary() {
		StringBuilder sb = new StringBuilder();
		if (success) {
            sb.append(ResManager.loadKDString("更新成功：", "UpdateResourceListJob_1", "isc-iscb-platform-core", new Object[0])).append(current);
		} else if (omitted) {
            sb.append(String.format(
                    ResManager.loadKDString("方案包[%1$s]已忽略\n云端方案版本号小于或等于本地版本号。", "UpdateResourceListJob_2", "isc-iscb-platform-core", new Object[0]),
                    current));
		} else {
            sb.append(ResManager.loadKDString("云端没有您选中的方案包资源", "UpdateResourceListJob_5", "isc-iscb-platform-core", new Object[0]));
		}
		return sb.toString();
	}

	@Override
	public void run() {
		updateSolution();
	}

	private void updateSolution() {
		try {
			// param is appended as-is as the id query value.
			String api = "kapi/v2/kdec/iscb/isc_solution_center/query_resources_by_id?id=" + param;
			List<Map<String, Object>> solutions = PublicResourceUtil.queryListByGet(api, null);
			// An empty result leaves both flags false, which the summary reports as no matching
			// resource; only the first element is used otherwise.
			if (solutions.isEmpty()) {
				return;
			}
			Map<String, Object> solution = solutions.get(0);
			current = D.s(solution.get("name"));

			if (!SolutionUtil.isOmitted(solution)) {
				saveSolution(solution);
				success = true;
			} else {
				omitted = true;
			}
		} catch (Exception e) {
			String failed = String.format(
                    ResManager.loadKDString("更新云端解决方案[%1$s]失败。原因是：%2$s", "UpdateResourceListJob_10", "isc-iscb-platform-core", new Object[0]), param,
					StringUtil.getCascadeMessage(e));
			LOGGER.error(failed, e);
			throw new IscBizException(failed, e);
		}
	}

	private void saveSolution(Map<String, Object> solution) {
		uploadLogo(solution);
		preHandleData(solution);
		ImportDynamicObject.innerImport(Json.toString(solution));
	}

	/**
	 * A blank logo is left untouched; otherwise it is replaced by what uploadLogoToFileServer
	 * returns.
	 */
	private void uploadLogo(Map<String, Object> solution) {
		String logo = D.s(solution.get("logo"));
		if (StringUtils.isNotBlank(logo)) {
			solution.put("logo", SolutionResourceUtil.uploadLogoToFileServer(logo));
		}
	}

	/**
	 * Unlike the variant in UpdateCloudSolutionJob, main_resources and ref_resources are kept, so
	 * any resources in the cloud payload stay in the JSON passed to innerImport.
	 */
	private void preHandleData(Map<String, Object> solution) {
		solution.put("$id", D.l(solution.get("id")));
		solution.put("$entityname", "isc_solution_center_m");
		solution.put("$isref", Boolean.FALSE);
	}
}
