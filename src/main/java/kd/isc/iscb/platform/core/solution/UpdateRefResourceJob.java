/*
 * Rebuilds the main-resource and referenced-resource entries of one saved solution record. run
 * parses param as JSON holding the solution id and a main_resources list. It loads each main
 * resource and adds it, with whatever ExportDynamicObject.append links to it, into a Graph. A
 * topological sort then orders the objects, and a sort that cannot cover every node aborts the
 * job. updateEntries clears and rewrites both entry collections of the isc_solution_center_m
 * record with the serialized content of each object, sets res_count and saves. Progress counts
 * only loaded main resources, so it reaches total before any entries are written.
 */
package kd.isc.iscb.platform.core.solution;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class UpdateRefResourceJob implements Job {
	public static final UpdateRefResourceJobFactory FACTORY = new UpdateRefResourceJobFactory();

	private String param;
	private long id;
	private String tile;
	private String current;
	/**
	 * Zero until run sets it to the number of main resources in param.
	 */
	private volatile int total;
	/**
	 * Sums the JSON string length, in characters, of every entry built by setEntryValue and
	 * setMainEntryValue.
	 */
	private AtomicLong size = new AtomicLong(0);

	private AtomicInteger completed = new AtomicInteger(0);

	public UpdateRefResourceJob(String title, String param) {
		this.tile = title;
		this.param = param;
	}

	@Override
	public String getParam() {
		return param;
	}

	@Override
	public String getTitle() {
		return tile;
	}

	@Override
	public String refreshProgress() {
		return current;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public Progress getRealtimeProgress() {
		return new Progress(total, completed.get(), current);
	}

	@Override
	public String getJobSummary() {
		return String.format(ResManager.loadKDString("总数：%1$s个，完成：%2$s个。", "UpdateRefResourceJob_8", "isc-iscb-platform-core", new Object[0]), total,
				completed);
	}

	@Override
	public long getOwnerId() {
		return Math.abs(Hash.mur64("UpdateRefResourceJob".getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public void run() {
		// param must be a JSON object with an id and a main_resources list; without the list, the
		// size call below throws.
		Map<String, Object> params = (Map<String, Object>) Json.toObject(param);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> mainResources = (List<Map<String, Object>>) params.get("main_resources");
		id = D.l(params.get("id"));
		total = mainResources.size();

		Graph<DynamicObject> g = new Graph<DynamicObject>();
		List<DynamicObject> mainObjects = new ArrayList<>(mainResources.size());
		for (Map<String, Object> main : mainResources) {
			// Checked before each main resource is loaded.
			SignalManager.checkCancelSignal();
			String pk = D.s(main.get("main_res_pk"));
			String entity = D.s(main.get("main_res_type"));
			Object resPK = FileResourceUtil.parseResPK(pk, entity);
			// Every main resource must exist locally. The first one that is missing aborts the job
			// before the solution record is touched.
			if (!QueryServiceHelper.exists(entity, resPK)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("实体%1$s对应的资源ID(%2$s)不存在，不能更新其引用资源，请确保所有主资源在当前环境均存在，以便计算引用资源。",
                                        "UpdateRefResourceJob_11", "isc-iscb-platform-core", new Object[0]),
						entity, resPK));
			}
			DynamicObject o = BusinessDataServiceHelper.loadSingle(resPK, entity);
			mainObjects.add(o);
			current = o.getDataEntityType().getDisplayName().toString() + "(" + main.get("main_res_number") + ")";
			ExportDynamicObject.append(g, o);
			// For example, after 3 of 5 main resources are loaded, progress reads 3 of 5.
			completed.incrementAndGet();
		}
		List<DynamicObject> refResources = g.topSort();
		// A sorted list shorter than the node count is treated as a cycle, and getCrossRefs
		// supplies the bills named in the message.
		if (refResources.size() != g.getNodeCount()) {
			Map<String, List<String>> bills = ExportDynamicObject.getCrossRefs(g, refResources);
            throw new IscBizException(
                    String.format(ResManager.loadKDString("单据之间存在循环引用关系，不能导出！涉及的单据有：%s", "UpdateRefResourceJob_10", "isc-iscb-platform-core", new Object[0]), bills));
		}

		updateEntries(refResources, mainObjects);
	}

	/**
	 * SolutionUtil splits the sorted objects into main resources and a map of the rest. Each
	 * collection is then numbered from seq 1, in the iteration order of its source.
	 */
	private void updateEntries(List<DynamicObject> refResources, List<DynamicObject> mainResources) {
		List<DynamicObject> mainObject = SolutionUtil.getMainResources(refResources, mainResources);
		Map<String, DynamicObject> dataMap = SolutionUtil.convertToMap(refResources, mainResources);
		DynamicObject solution = BusinessDataServiceHelper.loadSingle(id, "isc_solution_center_m");
		int refIndex = 0;
		DynamicObjectCollection refEntries = solution.getDynamicObjectCollection("ref_resources");
		// Clearing first makes the rebuild replace the old entries instead of appending to them.
		refEntries.clear();
		for (DynamicObject data : dataMap.values()) {
			DynamicObject item = refEntries.addNew();
			String type = data.getDynamicObjectType().getName();
			refIndex++;

			setEntryValue(item, data, refIndex);
			item.set("ref_res_type", BusinessDataServiceHelper.loadSingleFromCache(type, "bos_objecttype"));
			item.set("ref_res_pk", data.getPkValue());
		}
		int mainIndex = 0;
		DynamicObjectCollection mainEntries = solution.getDynamicObjectCollection("main_resources");
		mainEntries.clear();
		for (DynamicObject data : mainObject) {
			DynamicObject item = mainEntries.addNew();
			String type = data.getDynamicObjectType().getName();
			mainIndex++;
			setMainEntryValue(item, data, mainIndex);
			item.set("main_res_type", BusinessDataServiceHelper.loadSingleFromCache(type, "bos_objecttype"));
			item.set("main_res_pk", data.getPkValue());
		}

		// Counts the main resources passed in plus the map entries. For example, 2 main resources
		// and 5 map entries give 7.
		solution.set("res_count", mainResources.size() + dataMap.size());
		// Evaluated before the save, so the computed package size is stored with the entries.
		SolutionUtil.evalPackageSize(solution);
		SaveServiceHelper.save(new DynamicObject[] { solution });
	}

	private void setEntryValue(DynamicObject item, DynamicObject data, int seq) {

		item.set("ref_res_number", data.getString("number"));
		item.set("ref_res_name", data.getString("name"));
		// The later ref_res_time assignment, taken from the entity's time field, replaces this
		// value.
		item.set("ref_res_time", D.t(System.currentTimeMillis()));
		Map<String, Object> map = DynamicObjectUtil.object2Map(data);
		// Adds the same $id, $entityname and $isref markers that the import maps carry, so the
		// stored content is self-describing.
		map.put("$id", data.getPkValue());
		map.put("$entityname", data.getDynamicObjectType().getName());
		map.put("$isref", Boolean.FALSE);
		String content = Json.toString(map);
		item.set("ref_res_content_tag", content);
		// The size is the string's character count, not a byte count.
		item.set("ref_res_size", content.length());
		item.set("ref_res_time", data.get(SolutionUtil.getTimeField(data.getDynamicObjectType().getName())));
		item.set("seq", seq);
		size.addAndGet(content.length());
	}

	private void setMainEntryValue(DynamicObject item, DynamicObject data, int seq) {

		item.set("main_res_number", data.getString("number"));
		item.set("main_res_name", data.getString("name"));
		// Replaced below by the entity's own time field, as in setEntryValue.
		item.set("main_res_time", D.t(System.currentTimeMillis()));
		Map<String, Object> map = DynamicObjectUtil.object2Map(data);
		map.put("$id", data.getPkValue());
		map.put("$entityname", data.getDynamicObjectType().getName());
		map.put("$isref", Boolean.FALSE);
		String content = Json.toString(map);
		item.set("main_res_content_tag", content);
		item.set("main_res_size", content.length());
		item.set("main_res_time", data.get(SolutionUtil.getTimeField(data.getDynamicObjectType().getName())));
		item.set("seq", seq);
		size.addAndGet(content.length());
	}
}
