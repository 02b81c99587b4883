/*
 * Runs as a background job that exports a resource package into an export record. It loads the
 * package, checks and loads each listed resource, and adds each one to a dependency graph. It then
 * sorts the graph topologically and fails if the references form a cycle. Otherwise it fills the
 * record's reference and main entries with JSON forms of the objects and saves the record once.
 * The fields total, success and current are written by run and read by getRealtimeProgress, and
 * the factory rebuilds the job from its title and JSON parameter.
 */
package kd.isc.iscb.platform.core.resource.packages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Json;

public class PackagesExportJob implements Job {

	/**
	 * JSON object text holding packagesId, billId and number; getParam returns it unchanged so the
	 * factory can rebuild an equal job from it.
	 */
	private String param;
	private String title;
	private long packagesId;
	private long exportBillid;
	private String exportNumber;

	public static final JobFactory FACTORY = new PackagesExportJobFactory();
	/**
	 * Text naming the resource being parsed, shown in progress; null until run reaches the first
	 * entry, which String.format prints as "null".
	 */
	private String current;
	/**
	 * Number of package entries; zero until run has loaded the package.
	 */
	private int total;
	/**
	 * Incremented once per entry after it is in the graph, so after a full loop it equals total.
	 */
	private AtomicInteger success = new AtomicInteger(0);
	
	public PackagesExportJob(String title, String param) {
		this.param = param;
		this.title = title;
		// Unchecked cast: the parameter must parse to a JSON object, and D.l and D.s convert its
		// values to long and String.
		Map<String, Object> paramMap = (Map<String, Object>) Json.toObject(param);
		this.packagesId = D.l(paramMap.get("packagesId"));
		this.exportBillid = D.l(paramMap.get("billId"));
		this.exportNumber = D.s(paramMap.get("number"));
	}

	@Override
	public String getParam() {
		return this.param;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public String getJobSummary() {
		String s = ResManager.loadKDString("已经生成批号为：%1$s 的导出记录，打开导出记录列表或关闭此弹框直接下载","PackagesExportJob_5",
				"isc-iscb-platform-core");
		// Puts the preassigned export number into the localized message.
		return String.format(s, this.exportNumber);
	}

	@Override
	public Progress getRealtimeProgress() {
		String s = ResManager.loadKDString("主资源总数：%1$s，已处理：%2$s, 正在处理：%3$s",
				"PackagesExportJob_4",
				"isc-iscb-platform-core");
		// Example: with 5 entries, 2 of them done, the progress is 5 total and 2 done, and the
		// remark names the entry currently being parsed.
		String remark = String.format(s, this.total, this.success.get(), this.current);

		return new Progress(this.total, this.success.get(), remark);
	}

	@Override
	public long getOwnerId() {
		return this.packagesId;
	}

	@Override
	public void run() {
		DynamicObject packages = BusinessDataServiceHelper.loadSingle(this.packagesId,
				"isc_res_packages");
		DynamicObject exportObject = BusinessDataServiceHelper.newDynamicObject("isc_res_packages_export");
		// The id and number come from the parameter, so the saved record uses the bill id the
		// caller already holds.
		exportObject.set("id", this.exportBillid);
		exportObject.set("number", this.exportNumber);
		exportObject.set("packages", packages);

		DynamicObjectCollection resources = packages.getDynamicObjectCollection("entryentity");
		// Set before the loop so progress can show the total while entries are still being parsed.
		this.total = resources.size();
		Graph<DynamicObject> g = new Graph<>();
		List<DynamicObject> mainResources = new ArrayList<>(resources.size());

		for (DynamicObject res : resources) {
			String resNumber = res.getString("res_number");
			String resName = res.getString("res_name");
			// Updated before the entry is checked, so if the job fails, progress still names the
			// entry that failed.
			this.current = String.format(ResManager.loadKDString("解析资源：【%1$s】【%2$s】",
					"PackagesExportJob_3",
					"isc-iscb-platform-core"), resNumber, resName);
			String pk = res.getString("res_pk");
			String entity = res.getDynamicObject("res_type").getString("number");
			String entityName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString();

			// Turns the stored key text into a primary key value for this entity type.
			Object resPK = FileResourceUtil.parseResPK(pk, entity);
			// A missing resource aborts the whole job before anything is saved; the message names
			// the entity, its key and its number.
			if (!QueryServiceHelper.exists(entity, resPK)) {
				throw new KDBizException(String.format(ResManager.loadKDString(
						"实体【%1$s】【%2$s】对应的资源ID【%3$s】编码【%4$s】不存在，不能计算其引用资源，请确保资源包所选择的资源在当前环境均存在，以便计算引用资源。",
						"PackagesExportJob_1",
						"isc-iscb-platform-core"), entityName, entity, resPK, resNumber));
			}
			DynamicObject o = BusinessDataServiceHelper.loadSingle(resPK, entity);
			mainResources.add(o);

			// Adds the loaded object to the graph g, whose topological sort later yields every
			// object that goes into the export.
			ExportDynamicObject.append(g, o);
			success.incrementAndGet();
		}

		List<DynamicObject> allResources = g.topSort();

		// A sorted list shorter than the node count is treated as a cycle; getCrossRefs gathers
		// the bills involved for the message, and no record is saved.
		if (allResources.size() != g.getNodeCount()) {
			Map<String, List<String>> bills = ExportDynamicObject.getCrossRefs(g, allResources);
			throw new IscBizException(String.format(ResManager.loadKDString("单据之间存在循环引用关系，不能导出！涉及的单据有：%s",
					"PackagesExportJob_2",
					"isc-iscb-platform-core"), bills));
		}

		//保存数据至单据
		updateEntries(exportObject, allResources, mainResources);
		// Counts the main resources, one per package entry.
		exportObject.set("res_count", mainResources.size());
		exportObject.set("remark", this.classifyInfo(resources));
		// The only save; any exception thrown earlier leaves no export record behind.
		SaveServiceHelper.save(new DynamicObject[] { exportObject });
	}

	/**
	 * Clears and refills both entry collections. The ref entries come from the map built over all
	 * sorted objects, and the main entries come from the main objects, each numbered by seq
	 * starting at 1.
	 */
	private void updateEntries(DynamicObject exportObject, List<DynamicObject> allResources,
							   List<DynamicObject> mainResources) {
		List<DynamicObject> mainObjects = SolutionUtil.getMainResources(allResources, mainResources);
		Map<String, DynamicObject> dataMap = SolutionUtil.convertToMap(allResources, mainResources);

		int refIndex = 0;
		DynamicObjectCollection refEntries = exportObject.getDynamicObjectCollection("ref_resources");
		refEntries.clear();
		for (DynamicObject data : dataMap.values()) {
			DynamicObject item = refEntries.addNew();
			// Pre-increment makes the first seq 1, then 2, 3 and so on.
			setRefEntryValue(item, data, ++refIndex);
		}
		
		int mainIndex = 0;
		DynamicObjectCollection mainEntries = exportObject.getDynamicObjectCollection("main_resources");
		mainEntries.clear();
		for (DynamicObject data : mainObjects) {
			DynamicObject item = mainEntries.addNew();
			setMainEntryValue(item, data, ++mainIndex);
		}
	}

	private void setRefEntryValue(DynamicObject item, DynamicObject data, int seq) {
		String type = data.getDynamicObjectType().getName();
		// The type column holds the bos_objecttype record keyed by the entity name, read from
		// cache.
		item.set("ref_res_type", BusinessDataServiceHelper.loadSingleFromCache(type, "bos_objecttype"));
		item.set("ref_res_number", data.getString("number"));
		item.set("ref_res_name", data.getString("name"));
		item.set("ref_res_pk", data.getPkValue());
		item.set("ref_res_time", data.get(SolutionUtil.getTimeField(data.getDynamicObjectType().getName())));
		String content = objectToDtsContent(data);
		item.set("ref_res_content_tag", content);
		// The size is the character length of the JSON text, not its byte count; for example,
		// {"a":1} gives 7.
		item.set("ref_res_size", content.length());
		item.set("seq", seq);
	}
	
	private void setMainEntryValue(DynamicObject item, DynamicObject data, int seq) {
		String type = data.getDynamicObjectType().getName();
		item.set("main_res_type", BusinessDataServiceHelper.loadSingleFromCache(type, "bos_objecttype"));
		item.set("main_res_number", data.getString("number"));
		item.set("main_res_name", data.getString("name"));
		item.set("main_res_pk", data.getPkValue());
		item.set("main_res_time", data.get(SolutionUtil.getTimeField(data.getDynamicObjectType().getName())));
		String content = objectToDtsContent(data);
		item.set("main_res_content_tag", content);
		// Main entries also keep the ExportUtil form, but their size is still taken from the JSON
		// content.
		String exportContent = ExportUtil.exportDynamicObjectToDts(data);
		item.set("main_export_content_tag", exportContent);
		item.set("main_res_size", content.length());
		item.set("seq", seq);
	}

	/**
	 * Builds a map from the object and then adds $id, $entityname and $isref set to false, which
	 * overwrite any keys of the same name from object2Map.
	 */
	private String objectToDtsContent(DynamicObject data) {
		Map<String, Object> map = DynamicObjectUtil.object2Map(data);
		map.put("$id", data.getPkValue());
		map.put("$entityname", data.getDynamicObjectType().getName());
		map.put("$isref", false);
		return Json.toString(map);
	}


	/**
	 * Counts package entries by entity display name. For example, two entries of A and one of B
	 * give "A:2 B:1 ", with a trailing space, in HashMap order rather than entry order; entities
	 * that share a display name are merged into one count.
	 */
	private String classifyInfo(DynamicObjectCollection resources) {
		Map<String, Integer> info = new HashMap<>(16);
		for (DynamicObject res : resources) {
			String entity = res.getDynamicObject("res_type").getString("number");
			String entityName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString();
			Integer i = info.get(entityName);
			if(i == null){
				i = 1;
			}else{
				i=i+1;
			}
			info.put(entityName,i);
		}

		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Integer> entry : info.entrySet()) {
			sb.append(entry.getKey()).append(':').append(entry.getValue()).append(' ');
		}
		return sb.toString();
	}

}
