/*
 * Runs as a background job that compares the resources listed in one stored resource-compare
 * record with the resources in the local system, and marks each listed row DELETE, IGNORE, UPDATE
 * or INSERT. run sets the record's progress to COMPARING, loads every main resource that still
 * exists and builds a graph of it and everything it references. It then topologically sorts that
 * graph, rejects cycles, and rewrites the main and reference entry rows before setting progress to
 * COMPARED. If an exception is thrown, the final save does not happen and the record stays
 * COMPARING. getRealtimeProgress reports the main-resource loop through the total, completed and
 * current fields.
 */
package kd.isc.iscb.platform.core.solution;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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

public class SolutionResourceCompareJob implements Job {
    public static final SolutionResourceCompareJobFactory FACTORY = new SolutionResourceCompareJobFactory();
    private long id;
    /**
     * Holds the job title; getTitle returns it.
     */
    private String tile;
    private String param;
    private int total;
    private String current;
    private AtomicInteger completed = new AtomicInteger(0);
    /**
     * The isc_resource_compare record whose entries are read and rewritten; it is loaded once, in
     * the constructor, from the "id" in the JSON parameter.
     */
    private DynamicObject comp;

    public SolutionResourceCompareJob(String tile, String param) {
        this.tile = tile;
        this.param = param;
        Map<String,Object> params = (Map<String,Object>) Json.toObject(this.param);
        this.id = D.l(params.get("id"));
        this.comp = BusinessDataServiceHelper.loadSingle(id,"isc_resource_compare");
    }

    @Override
    public String getParam() {
        return this.param;
    }

    @Override
    public String getTitle() {
        return this.tile;
    }

    @Override
    public long getOwnerId() {
        // Every instance reports the same owner, derived from a hash of a fixed string; Math.abs
        // keeps it non-negative except for Long.MIN_VALUE.
        return Math.abs(Hash.mur64("SolutionResourceCompareJob".getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public Job.Progress getRealtimeProgress() {
        // Progress counts only the main-resource loop, so completed reaches total before the
        // topological sort and the entry comparison run.
        return new Job.Progress(total, completed.get(), current);
    }

    @Override
    public void run() {
        comp.set("progress","COMPARING");
        SaveServiceHelper.save(new DynamicObject[]{comp});
        DynamicObjectCollection mainResources =comp.getDynamicObjectCollection("main_resources");
        Graph<DynamicObject> g = new Graph<DynamicObject>();
        total = mainResources.size();
        List<DynamicObject> mainObjects = new ArrayList<DynamicObject>(mainResources.size());
        for(DynamicObject main : mainResources){
            SignalManager.checkCancelSignal();
            String pk = D.s(main.get("main_res_pk"));
            DynamicObject type = main.getDynamicObject("main_res_type");
            String entity = D.s(type.getPkValue());
            Object resPK = FileResourceUtil.parseResPK(pk, entity);
            // A listed main resource that no longer exists locally still counts as completed, but
            // it adds nothing to the graph or to mainObjects.
            if (!QueryServiceHelper.exists(entity, resPK)) {
                completed.incrementAndGet();
                continue;
            }
            DynamicObject o = BusinessDataServiceHelper.loadSingle(resPK, entity);
            mainObjects.add(o);
            current = o.getDataEntityType().getDisplayName().toString() + "("+ main.get("main_res_number")+")";
            // Adds the loaded object and the objects it references to the dependency graph.
            ExportDynamicObject.append(g, o);
            completed.incrementAndGet();
        }
        List<DynamicObject> refResources = g.topSort();
        // The sort returns fewer nodes than the graph holds only when references form a cycle, and
        // the error names the documents involved.
        if (refResources.size() != g.getNodeCount()) {
            Map<String, List<String>> bills = ExportDynamicObject.getCrossRefs(g, refResources);
            throw new IscBizException(String.format(ResManager.loadKDString("单据之间存在循环引用关系，不能导出！涉及的单据有：%s", "SolutionResourceCompareJob_1", "isc-iscb-platform-core", new Object[0]), bills));
        }
        updateEntries(refResources,mainObjects);
    }

    private void updateEntries(List<DynamicObject> refResources,List<DynamicObject> mainResources) {
        // This runs first because compareMainEntries appends every main resource it finds locally
        // to mainResources before the reference map is built.
        compareMainEntries(mainResources);
        Map<String,DynamicObject> refMap = SolutionUtil.convertToMap(refResources,mainResources);
        compareRefResources(refMap);
        comp.set("progress","COMPARED");
        SaveServiceHelper.save(new DynamicObject[]{comp});
    }

    private void compareRefResources(Map<String, DynamicObject> refMap) {
        DynamicObjectCollection entries = comp.getDynamicObjectCollection("ref_resources");
        for(DynamicObject item : entries){
            String resPk = D.s(item.get("ref_res_pk"));
            DynamicObject type = item.getDynamicObject("ref_res_type");
            String entity = type.getString("id");
            // Removing each matched resource leaves in refMap only the local references with no
            // row, and these become INSERT rows below.
            DynamicObject localRes = refMap.remove(SolutionUtil.getFullKey(entity,resPk));
            Timestamp localTime = SolutionUtil.getLocalTime(entity,resPk);
            Timestamp resTime = D.t(item.get("ref_res_time"));
            item.set("ref_local_time",localTime);
            if(localRes == null){
                item.set("ref_importing_operation","DELETE");
            }else{
                // Example: a local time of 10:05 against a package time of 10:00 gives UPDATE,
                // while equal times or a missing time give IGNORE.
                if(localTime == null || resTime == null || !localTime.after(resTime)){
                    item.set("ref_importing_operation","IGNORE");
                } else{
                    item.set("ref_importing_operation","UPDATE");
                    setEntryValue(item,localRes);
                }
            }
        }
        for (DynamicObject data : refMap.values()){
            DynamicObject item = entries.addNew();
            String type = data.getDynamicObjectType().getName();
            setEntryValue(item,data);
            // This overwrites the ref_res_time that setEntryValue just copied from the resource,
            // so new rows carry the comparison moment.
            item.set("ref_res_time",D.t(System.currentTimeMillis()));
            item.set("ref_res_type", BusinessDataServiceHelper.loadSingleFromCache(type,"bos_objecttype"));
            item.set("ref_res_pk",data.getPkValue());
            item.set("ref_importing_operation","INSERT");
        }
    }

    private void compareMainEntries(List<DynamicObject> mainResources) {
        DynamicObjectCollection mainEntries = comp.getDynamicObjectCollection("main_resources");
        for(DynamicObject item : mainEntries){
            String resPk = D.s(item.get("main_res_pk"));
            DynamicObject type = item.getDynamicObject("main_res_type");
            String entity = type.getString("id");
            Timestamp localTime = SolutionUtil.getLocalTime(entity,resPk);
            Timestamp resTime = D.t(item.get("main_res_time"));
            item.set("main_local_time",localTime);
            // A missing local timestamp marks the resource DELETE, and such a resource is also
            // never added to mainResources.
            if(localTime == null){
                item.set("main_importing_operation","DELETE");
            }else{
                if(resTime == null || !localTime.after(resTime)){
                    item.set("main_importing_operation","IGNORE");
                } else{
                    item.set("main_importing_operation","UPDATE");
                    Object id = FileResourceUtil.parseResPK(resPk, entity);
                    setMainEntryValue(item,entity,id);
                }
            }
            // Each main resource with a local time is loaded again and appended, whatever
            // operation it was given.
            if(localTime != null){
                Object id = FileResourceUtil.parseResPK(resPk, entity);
                mainResources.add(BusinessDataServiceHelper.loadSingle(id, entity));
            }
        }
    }

    /**
     * Refreshes a main row from the local record; main_res_content_tag holds the record as JSON
     * tagged with "$id", "$entityname" and "$isref" false, and main_res_size is that JSON's
     * character count.
     */
    private void setMainEntryValue(DynamicObject item,String entity,Object pk) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(pk,entity);
        item.set("main_res_type",BusinessDataServiceHelper.loadSingleFromCache(entity,"bos_objecttype"));
        item.set("main_res_number",res.getString("number"));
        item.set("main_res_name",res.getString("name"));
        Object pkValue = res.getPkValue();
        item.set("main_res_pk",pkValue);
        item.set("main_res_remark", SolutionUtil.getRemark(res));
        Map<String, Object> map = DynamicObjectUtil.object2Map(res);
        map.put("$id", pkValue);
        map.put("$entityname", entity);
        map.put("$isref", Boolean.FALSE);
        String content = Json.toString(map);
        item.set("main_res_content_tag",content);
        item.set("main_res_size",content.length());
    }
    /**
     * Fills a reference row from a local object in the same JSON form as main rows. Both the
     * package time and the local time are taken from the field that SolutionUtil.getTimeField
     * names for the object's entity.
     */
    private void setEntryValue(DynamicObject item,DynamicObject data) {
        item.set("ref_res_number",data.getString("number"));
        item.set("ref_res_name",data.getString("name"));
        Map<String, Object> map = DynamicObjectUtil.object2Map(data);
        map.put("$id", data.getPkValue());
        map.put("$entityname", data.getDynamicObjectType().getName());
        map.put("$isref", Boolean.FALSE);
        String content = Json.toString(map);
        item.set("ref_res_content_tag",content);
        item.set("ref_res_size",content.length());
        Object value = data.get(SolutionUtil.getTimeField(data.getDynamicObjectType().getName()));
        item.set("ref_res_time",value);
        item.set("ref_local_time",value);
    }
}
