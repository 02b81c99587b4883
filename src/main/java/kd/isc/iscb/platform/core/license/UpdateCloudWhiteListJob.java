/*
 * Runs as a platform job that pulls white-list records page by page from a remote API and imports
 * each one into the current environment. run drives the loop: queryWhiteListByPage fetches a page,
 * saveWhiteList pre-checks and imports each record, and the next page is requested until an empty
 * one comes back. After the last page the object cache is cleared. saveWhiteList updates the
 * shared counters and the current label, which getRealtimeProgress, refreshProgress and
 * getJobSummary read during or after the run.
 */
package kd.isc.iscb.platform.core.license;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 更新云环境白名单任务
 */
public class UpdateCloudWhiteListJob implements Job {

  private static final Log LOGGER = LogFactory.getLog(UpdateCloudWhiteListJob.class);

  /**
   * Shared factory returned by getFactory; it rebuilds jobs of this type from a title and a
   * parameter.
   */
  public static final UpdateCloudWhiteListJobFactory FACTORY = new UpdateCloudWhiteListJobFactory();
  private final String param;
  private final String title;
  /**
   * Fixed denominator reported by getRealtimeProgress, independent of how many records the pages
   * actually hold.
   */
  private final int total = 10000;
  /**
   * For each record handled by saveWhiteList, exactly one of success, failed or omitted is
   * incremented, so their sum is the number of records processed.
   */
  private final AtomicInteger success = new AtomicInteger(0);
  private final AtomicInteger failed = new AtomicInteger(0);
  private final AtomicInteger omitted = new AtomicInteger(0);

  /**
   * Label of the record being processed, set before each import and read by the progress methods.
   */
  private String current;

  public UpdateCloudWhiteListJob(String title, String param) {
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
    return current;
  }

  @Override
  public long getOwnerId() {
    // Hashes a fixed string, so every instance of this job reports the same owner id whatever its
    // title or param.
    return Math.abs(Hash.mur64("UpdateCloudWhiteListJob".getBytes(StandardCharsets.UTF_8)));
  }

  @Override
  public Job.Progress getRealtimeProgress() {
    // Completed counts records from all three outcomes and is reported against the fixed total.
    int completed = success.get() + failed.get() + omitted.get();
    return new Job.Progress(total, completed, current);
  }

  @Override
  public String getJobSummary() {
    StringBuilder sb = new StringBuilder();
    // This local total shadows the field, so the summary reports the real processed count rather
    // than the fixed progress denominator.
    int total = success.get() + failed.get() + omitted.get();
    sb.append(ResManager.loadKDString("云环境白名单总数：", "UpdateCloudWhiteListJob_0", "isc-iscb-platform-core")).append(total).append('；');
    sb.append("\n").append(ResManager.loadKDString("当前环境更新成功：", "UpdateCloudWhiteListJob_8", "isc-iscb-platform-core")).append(success).append('；');
    // The omitted and failed lines appear only when their counts are above zero.
    if(omitted.get() > 0){
      sb.append(String.format(ResManager.loadKDString("\n忽略：%s，忽略原因：此白名单在当前环境中许可状态为正常，无需导入；", "UpdateCloudWhiteListJob_9", "isc-iscb-platform-core"), omitted));
    }
    if(failed.get() > 0){
      sb.append("\n").append(ResManager.loadKDString("失败：", "UpdateCloudWhiteListJob_10", "isc-iscb-platform-core")).append(failed);
    }
    return sb.toString();
  }

  @Override
  public void run() {
    String api = "kapi/v2/kdec/iscb/isc_white_list/query_white_list";
    // The pre-increment makes the first request use pageNo 1.
    int pageNo = 0;
    List<Map<String, Object>> whiteList = queryWhiteListByPage(api, ++pageNo);

    // An empty page ends the loop, so an empty first page means nothing is imported and only the
    // cache is cleared.
    while (whiteList.size() != 0) {
      saveWhiteList(whiteList);
      whiteList = queryWhiteListByPage(api, ++pageNo);
    }
    // Cleared once, after all pages, so later reads are not served objects cached before the
    // import.
    CacheableObjectManager.clearCache();
  }

  private void saveWhiteList(List<Map<String, Object>> whiteList) {
    for (Map<String, Object> white : whiteList) {
      Object name = white.get("name");
      current = String.format(ResManager.loadKDString("云资源更新：白名单（%s)", "UpdateCloudWhiteListJob_11", "isc-iscb-platform-core"), name);
      try {
        //预检查不通过（当前环境中许可状态已正常）的白名单无需导入
        if (IscWhiteListUtil.importPreCheckData(white)) {
          // The record map is serialized back to JSON for the import call.
          ImportDynamicObject.innerImport(Json.toString(white));
          success.incrementAndGet();
        } else {
          omitted.incrementAndGet();
        }
      } catch (Exception e) {
        // A failing record is counted and logged, and the loop continues with the next record
        // instead of aborting the job.
        failed.incrementAndGet();
        LOGGER.error("UpdateCloudWhiteListJob,更新云端白名单[" + name + "]失败。" + StringUtil.getCascadeMessage(e), e);
      }
    }
  }

  private static List<Map<String, Object>> queryWhiteListByPage(String api, int pageNo) {
    Map<String, Object> param = new HashMap<>(2);
    // Every request asks for the shared default page size; only pageNo changes between calls.
    param.put("pageSize", PublicResourceUtil.DEFAULT_PAGE_SIZE);
    param.put("pageNo", pageNo);
    List<Map<String, Object>> whiteList = PublicResourceUtil.queryListByGet(api, param);
    return whiteList;
  }

}
