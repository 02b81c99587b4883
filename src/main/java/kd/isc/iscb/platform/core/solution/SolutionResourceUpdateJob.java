/*
 * Rebuilds a solution package's main-resource list from the saved bill and hands it, as JSON, to
 * an UpdateRefResourceJob that runs on the same thread. Progress and summary calls are forwarded
 * to that inner job once it exists. Before run creates the inner job, those calls return null or a
 * "not updated" message.
 */
package kd.isc.iscb.platform.core.solution;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

/**
 * 方案包资源更新：按当前环境重新导出方案包（参数是方案包ID）的全部主资源，并重新计算引用资源
 */
public class SolutionResourceUpdateJob implements Job {
	public static final JobFactory FACTORY = new SolutionResourceUpdateJobFactory();

	private final String title;
	private final long solutionId;
	/**
	 * Volatile because run sets it while progress and summary may be read from other threads; it
	 * stays null until run builds the inner job.
	 */
	private volatile UpdateRefResourceJob updater;

	public SolutionResourceUpdateJob(long solutionId, String title) {
		this.solutionId = solutionId;
		this.title = title;
	}

	@Override
	public String getParam() {
		return String.valueOf(solutionId);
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
	public long getOwnerId() {
		// The same solution ID hashes to the same owner ID, so update jobs for one package share
		// an owner.
		return Math.abs(Hash.mur64(("SolutionResourceUpdateJob" + solutionId).getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public void run() {
		DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, Consts.ISC_SOLUTION_CENTER_M);
		List<Map<String, Object>> mains = new ArrayList<Map<String, Object>>();
		// Each main-resource row becomes a small map of its key, entity and number, kept in row
		// order.
		for (DynamicObject row : solution.getDynamicObjectCollection(Consts.MAIN_RESOURCES)) {
			Map<String, Object> main = new HashMap<String, Object>(4);
			main.put(Consts.MAIN_RES_PK, D.s(row.get(Consts.MAIN_RES_PK)));
			main.put(Consts.MAIN_RES_TYPE, getEntity(row.get(Consts.MAIN_RES_TYPE)));
			main.put(Consts.MAIN_RES_NUMBER, row.getString(Consts.MAIN_RES_NUMBER));
			mains.add(main);
		}
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("id", solutionId);
		params.put(Consts.MAIN_RESOURCES, mains);
		// The inner job gets the same title and a JSON object with id and the main-resource list;
		// run returns only after it finishes.
		updater = new UpdateRefResourceJob(title, Json.toString(params));
		updater.run();
	}

	/**
	 * The type field may hold a referenced DynamicObject, whose primary key then names the entity;
	 * otherwise the raw value is used.
	 */
	private static String getEntity(Object type) {
		if (type instanceof DynamicObject) {
			return D.s(((DynamicObject) type).getPkValue());
		}
		return D.s(type);
	}

	@Override
	public String refreshProgress() {
		// Reads the volatile field once, so the null check and the call use the same job.
		UpdateRefResourceJob job = updater;
		return job == null ? null : job.refreshProgress();
	}

	@Override
	public Progress getRealtimeProgress() {
		UpdateRefResourceJob job = updater;
		return job == null ? null : job.getRealtimeProgress();
	}

	@Override
	public String getJobSummary() {
		UpdateRefResourceJob job = updater;
		return job == null ? ResManager.loadKDString("方案包资源未更新。", "SolutionResourceUpdateJob_0", "isc-iscb-platform-core")
				: job.getJobSummary();
	}
}
