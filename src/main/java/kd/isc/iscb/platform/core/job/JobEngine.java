/*
 * Persists and schedules background jobs. Each submitted job becomes an isc_job_inst record whose
 * state is READY or CREATED depending on how soon it is due. After the record is saved, the job is
 * handed to the local JobLoader or announced to other servers through JobCoordinator. A registry
 * of factories keyed by type is filled during class initialization from built-in types and an
 * optional properties file, and getFactory resolves a stored type string back to its factory.
 * Progress lookups try in-memory progress before the stored record, a per-account map decides
 * isMaster, and owner-based queries and resets delegate to JobState.
 */
package kd.isc.iscb.platform.core.job;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.check.CheckSFBigLogsJob;
import kd.isc.iscb.platform.core.connector.ischub.job.IscEventJob;
import kd.isc.iscb.platform.core.content.job.ContentSearchJob;
import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.dc.DataCopyJob;
import kd.isc.iscb.platform.core.dc.DataCopyTaskJob;
import kd.isc.iscb.platform.core.dc.e.ExecutionLogRedoJob;
import kd.isc.iscb.platform.core.dc.f.e.ExportDataFileJob;
import kd.isc.iscb.platform.core.dc.f.i.ImportDataFileJob;
import kd.isc.iscb.platform.core.imp.FileResourceImportJob;
import kd.isc.iscb.platform.core.imp.FileResourceParseJob;
import kd.isc.iscb.platform.core.imp.JarResourceImportJob;
import kd.isc.iscb.platform.core.imp.MServiceImportJob;
import kd.isc.iscb.platform.core.log.CountFailedEventJob;
import kd.isc.iscb.platform.core.log.job.DeleteLogJob;
import kd.isc.iscb.platform.core.log.job.QueryLogJob;
import kd.isc.iscb.platform.core.meta.SyncMetaJob;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJob;
import kd.isc.iscb.platform.core.resource.backup.PullJob;
import kd.isc.iscb.platform.core.resource.backup.PushJob;
import kd.isc.iscb.platform.core.resource.packages.ImportPackagesParseJob;
import kd.isc.iscb.platform.core.resource.packages.PackagesExportJob;
import kd.isc.iscb.platform.core.sf.runtime.EventWaitingJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessExecuteJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessSignalJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessTerminateJob;
import kd.isc.iscb.platform.core.sf.runtime.n.TimerWaitingJobFactory;
import kd.isc.iscb.platform.core.solution.ClearAllSolutionJob;
import kd.isc.iscb.platform.core.solution.ResourceCenterDeployJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceCompareJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceDeployJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceImportJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceUpdateJob;
import kd.isc.iscb.platform.core.solution.UpdateRefResourceJob;
import kd.isc.iscb.platform.core.solution.UpdateResourceListJob;
import kd.isc.iscb.platform.core.startjob.ApiCronJob;
import kd.isc.iscb.platform.core.startjob.FlowCronJob;
import kd.isc.iscb.platform.core.startjob.TriggerCronJob;
import kd.isc.iscb.platform.core.syndata.MapDataJob;
import kd.isc.iscb.platform.core.syndata.SyncDataJob;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.MutexTaskManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.vc.MappingResultImportJob;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

public class JobEngine implements Const{

   /**
    * Job factories keyed by getType(). It is declared above the static block because static
    * initializers run in textual order and register() writes into it there.
    */
   private static final ReadLockFreeMap<String, JobFactory> factories = new ReadLockFreeMap<String, JobFactory>();
   
   /**
    * The scheduled time is taken before submitJob reads its own now, so the difference is zero or
    * negative and determineState yields READY.
    */
   public static long submit(Job job) {
      return submit(job, new Timestamp(System.currentTimeMillis()));
   }
   
   /**
    * The creator is the current request user's id converted with D.l; submitX takes the creator
    * from the caller instead.
    */
   public static long submit(Job job, Timestamp scheduledTime) {
      return submitJob(job, scheduledTime, D.l(RequestContext.get().getUserId()));
   }
   
   public static long submitX(Job job, Timestamp scheduledTime, long creator) {
      return submitJob(job, scheduledTime, creator);
   }
   
   
   /**
    * The state is fixed against a single now, which also becomes the created and modified time.
    * The record is saved, and only then is the job enqueued or announced under the id that
    * createJob generated.
    */
   private static long submitJob(Job job, Timestamp scheduledTime, long creator) {
      Timestamp now = new Timestamp(System.currentTimeMillis());
      JobState state = determineState(scheduledTime, now);
      DynamicObject obj =  createJob(job, scheduledTime, state, now,creator);
      long jobId= saveJobWithTrace(obj);
      enqueueJob(jobId, state, job, scheduledTime);
      return jobId;
   }
   
   /**
    * The save runs inside a NEW_JOB trace labelled with the job title and id. The id can be read
    * before saving because createJob already assigned it.
    */
   private static long saveJobWithTrace(final DynamicObject obj) {
      final long jobId=obj.getLong("id");
      String jobTitle= obj.getString("title");
      TraceStack.run(TraceType.NEW_JOB, jobTitle, jobId, new TraceTask() {
         @Override
         public void run() {
            SaveServiceHelper.save(new DynamicObject[] {obj});
         }
      });
      return jobId;
   }
   
   public static long[] submit(Job[] jobs) {
      return submit(jobs, new Timestamp(System.currentTimeMillis()));
   }
   
   /**
    * In a batch, every job shares one state and one scheduled time, is saved in a single call and
    * gets the current user as creator. Unlike the single-job path, this save is not wrapped in a
    * trace. The returned ids follow the order of the input array.
    */
   public static long[] submit(Job[] jobs, Timestamp scheduledTime) {
      Timestamp now = new Timestamp(System.currentTimeMillis());
      JobState state = determineState(scheduledTime, now);
      DynamicObject[] objs = createJobs(jobs, scheduledTime, state, now);
      SaveServiceHelper.save(objs);
      return enqueueJobs(objs, jobs, state, scheduledTime);
   }
   
   /**
    * A job due within 500 ms, or already past, is READY; a later one is CREATED. For example, a
    * job scheduled at now+400 ms gives 400 <= 500, so it is READY, while now+2000 ms gives
    * CREATED.
    */
   private static JobState determineState(Timestamp scheduledTime, Timestamp now) {
      JobState state;
      if (scheduledTime.getTime() - now.getTime() <= 500) {
         state = JobState.READY;
      } else {
         state = JobState.CREATED;
      }
      return state;
   }

   /**
    * When JobState.tryCancel succeeds, the owner's factory is called back through
    * setTaskBillTerminated. Otherwise the cancellation is passed on to JobRunner.cancel.
    */
   public static void cancel(long jobId) {
      boolean cancelled = JobState.tryCancel(jobId);
      if (!cancelled) {
         JobRunner.cancel(jobId);
      }else{
         setTaskBillTerminated( jobId);
      }
   }
   
   /**
    * 回调任务的取消方法
    * @param jobId 任务号
    */
   private static void setTaskBillTerminated(long jobId) {  
       String sql = "SELECT ftype, fjob_owner FROM t_isc_job_inst WHERE fid=?";
       Connection cn = TX.getConnection("ISCB", true);
       DataRow row;
       try{
           row=DbUtil.executeRow(cn, sql, D.asList((Object)jobId),D.asList(java.sql.Types.BIGINT));   
       }
       finally{
           DbUtil.close(cn);
       }
       
       long jobOwner= D.l(row.get("fjob_owner"));
       // A zero owner id skips the callback. A type that is not registered makes getFactory throw
       // IllegalArgumentException.
       if(jobOwner != 0){
           JobFactory factory = getFactory(D.s(row.get("ftype")));
           factory.cancel(jobOwner);
       }  
   }
   
   /**
    * In-memory progress from JobProgress is preferred. Only when it is null is the stored record
    * loaded, and null is returned when no record exists. A stored stack trace is returned for
    * FAILED jobs always, and for RUNNING jobs only when the caller requests it.
    */
   public static Job.Progress getProgress(long jobId, boolean requiresRunningStackTrace) {
      Job.Progress progress = JobProgress.getProgress(jobId);
      if (progress != null) {
         if(requiresRunningStackTrace){
            progress.setStackTrace(JobState.loadStackTrace(jobId));
         }
         return progress;
      }
      Map<String, Object> data = JobState.load(jobId);
      if (data == null) {
         return null;
      }
      // The stored fstate text must match a JobState constant name exactly, since valueOf throws
      // IllegalArgumentException otherwise.
      JobState state = JobState.valueOf((String )data.get("fstate"));
      String description=generateJobDescription(jobId, data, state);
      String stackTrace= requiresStackTrace(requiresRunningStackTrace, state)? D.s(data.get("fremark_tag")):null;
      // The time reported in the progress comes from fstarted_time, not from the scheduled time
      // column.
      Timestamp scheduledTime = D.t(data.get("fstarted_time"));
      return new Job.Progress(scheduledTime, state,description,stackTrace);
   }
   
   private static boolean requiresStackTrace(boolean requiresRunningStackTrace, JobState state){
      return  (requiresRunningStackTrace && JobState.RUNNING==state) || JobState.FAILED==state;
   }

   private static String generateJobDescription(long jobId, Map<String, Object> data, JobState state) {
      String description;//任务描述
      if(state.isWaiting()){
         description=generateWaitingMessage(jobId);
      }else{
         description = (String )data.get("fremark");
      }
      return description;
   }
   
   /**
    * A negative count means none of the task managers know the job. In that case the loader is
    * woken with the current time and an empty message is returned. Otherwise the figure shown is
    * count + 1, so a count of 2 displays 3.
    */
   private static String generateWaitingMessage(long jobId) {
      int count = tasksBefore(jobId);
      if (count < 0) {
         JobLoader.notify(System.currentTimeMillis()); // 防止任务因没有在内存中而等待
         return "";
      }
      return String.format(ResManager.loadKDString("前面还有 %s 个任务正在排队，请稍候 ...", "JobEngine_7", "isc-iscb-platform-core", new Object[0]), count + 1);
   }
   
   /**
    * Asks TaskManager, then LightTaskManager, then MutexTaskManager, and stops at the first
    * non-negative answer. If all three return a negative count, the result stays negative.
    */
   private static int tasksBefore(long jobId) {
      String taskId = AbstractJobProxy.taskId(jobId);
      int count = TaskManager.tasksBefore(taskId);
      if (count < 0) {
          count = LightTaskManager.tasksBefore(taskId);
      }
      if (count < 0) {
          count = MutexTaskManager.tasksBefore(taskId);
      }
      return count;
   }
   
   /**
    * A job this server may not run goes to JobCoordinator whatever its state. A local READY job
    * goes straight to the loader, while a local CREATED job only wakes the loader with its
    * scheduled time.
    */
   private static void enqueueJob(long jobId, JobState state, Job job, Timestamp scheduledTime) {
      if (JobMutex.isExecutableOnThisServer(job)) {
         if (state == JobState.READY) {
            JobLoader.enqueueDirectly(jobId, job);
         } else {
            JobLoader.notify(scheduledTime.getTime());
         }
      } else {
         JobCoordinator.notifyOtherServer(job);
      }
   }
    
   /**
    * Builds an unsaved record with a freshly generated id and the factory type stored in both type
    * and type2. The same now is used for both created and modified time.
    */
   private static DynamicObject createJob(Job job, Timestamp scheduledTime, JobState state, Timestamp now, long creator) {
      long jobId=IDService.get().genLongId();
      DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_job_inst");
      obj.set("id", jobId);
      String type= job.getFactory().getType();
      obj.set("type",type );
      obj.set("type2", type);
      obj.set("state", state.name());
      String title=job.getTitle();
      // A null title is stored as {none}, and the title is passed through StringUtil.trim with a
      // limit of 33.
      obj.set("title", StringUtil.trim(title==null? "{none}": title, 33));
      String param= job.getParam();
      // A parameter of up to 127 characters is stored whole in param. A longer one, say 200
      // characters, puts the StringUtil.trim(param, 80) form in param and the full text in
      // param_tag.
      if(param.length()<=127){
         obj.set("param", param);
      }else{ 
         obj.set("param", StringUtil.trim(param, 80));
         obj.set("param_tag", param);
      }
      obj.set("host", StringUtil.trim(NetUtil.getServerId(), 75));
      obj.set("scheduled_time", scheduledTime);
      obj.set("creator", creator);
      obj.set("job_owner", job.getOwnerId());
      obj.set("created_time", now);
      obj.set("modified_time", now);
      return obj;
   }

   /**
    * Treats objs and jobs as parallel arrays of equal length, as createJobs builds them.
    */
   private static long[] enqueueJobs(DynamicObject[] objs, Job[] jobs, JobState state, Timestamp scheduledTime) {
      long[] jobIds = new long[objs.length];
      for (int i = 0; i < objs.length; i++) {
         long jobId = objs[i].getLong("id");
         jobIds[i] = jobId;
         Job job = jobs[i];
         enqueueJob(jobId, state, job, scheduledTime);
      }
      return jobIds;
   }
   
   private static DynamicObject[] createJobs(Job[] jobs, Timestamp scheduledTime,JobState state, Timestamp now) {
      DynamicObject[] objs = new DynamicObject[jobs.length];
      for (int i = 0; i < jobs.length; i++) {
         Job job = jobs[i];
         objs[i] = createJob(job, scheduledTime, state, now, D.l(RequestContext.get().getUserId()));
      }
      return objs;
   }

   /**
    * An unknown type throws IllegalArgumentException here, whereas findFactory returns null for
    * it.
    */
   public static JobFactory getFactory(String type) {
      JobFactory factory = factories.get(type);
      if (factory != null) {
         return factory;
      }
      throw new IllegalArgumentException(String.format(ResManager.loadKDString("任务类型（%s）未注册！", "JobEngine_8", "isc-iscb-platform-core", new Object[0]), type));
   }
   
   public static JobFactory findFactory(String type) {
      return factories.get(type);
   }
   
   /**
    * Registration is accepted only when putIfAbsent returns this same factory instance. Any other
    * result throws IllegalArgumentException naming the type.
    */
   public static void register(JobFactory factory) {
      String type = factory.getType();
      if (factories.putIfAbsent(type, factory) != factory) {
         throw new IllegalArgumentException(String.format(ResManager.loadKDString("任务类型（%s）已注册！", "JobEngine_9", "isc-iscb-platform-core", new Object[0]), type));
      }
   }
   
   /**
    * Master instance ids are kept per account. An account with no recorded master treats every
    * instance as master; otherwise only the instance whose TaskManager id matches is master.
    */
   public static boolean isMaster() {
      String accountId = RequestContext.get().getAccountId();
      String master = masters.get(accountId);
      return master == null || TaskManager.getInstanceId().equals(master);
   }

   public static void setMaster(String master) {
      String accountId = RequestContext.get().getAccountId();
      masters.put(accountId, master);
   }
   
   /**
    * Returns a copy, so callers cannot change the shared map through it.
    */
   public static Map<String, String> getMasters() {
      Map<String, String> map = new LinkedHashMap<String, String>();
      map.putAll(masters);
      return map;
   }
   

   /**
    * Returns false and does nothing more when JobState.setReady fails. On success the job is
    * restored from storage and enqueued here if this server may run it. Otherwise a broadcast
    * carrying the tenant, account, user id, user name and job id asks JobCoordinator to start it
    * elsewhere.
    */
   public static boolean startImmediately(long jobId){
      boolean ready = JobState.setReady(jobId, true);
      if (ready) {
         Job job=JobLoader.restore(jobId);
         if (JobMutex.isExecutableOnThisServer(job)) {
            JobLoader.enqueueDirectly(jobId, job);
         } else {
            RequestContext ctx = RequestContext.get();
            BroadcastService.broadcastMessageWithApp(
                "iscb", 
                 JobCoordinator.class.getName(), 
                "mqSstartImmediately", new Object[] {ctx.getTenantId(), ctx.getAccountId(), ctx.getUserId(), ctx.getUserName(),jobId});
         }
      }
      return ready;
   }

   static{
      // Built-in factories are registered during class initialization. A duplicate type here is
      // not caught, so it would escape the static initializer and fail class loading.
      register(JarResourceImportJob.FACTORY);
      register(DataCopyTaskJob.FACTORY);
      register(MapDataJob.FACTORY);
      register(ProcessExecuteJob.FACTORY);
      register(ProcessTerminateJob.FACTORY);
      register(SyncMetaJob.FACTORY);
      register(SyncDataJob.FACTORY);
      register(TimerWaitingJobFactory.INSTANCE);
      register(DataCompThread.FACTORY);
      register(DataCopyJob.FACTORY);
      register(ImportDataFileJob.FACTORY);
      register(ExportDataFileJob.FACTORY);
      register(ExecutionLogRedoJob.FACTORY);
      register(FileResourceParseJob.FACTORY);
      register(FileResourceImportJob.FACTORY);
      register(CheckSFBigLogsJob.FACTORY);
      register(IscEventJob.FACTORY);
      register(SolutionResourceImportJob.FACTORY);
      register(UpdateRefResourceJob.FACTORY);
      register(SolutionResourceCompareJob.FACTORY);
      register(SolutionResourceUpdateJob.FACTORY);
      register(CheckHealthJob.FACTORY);
      register(SolutionResourceDeployJob.FACTORY);
      register(EventWaitingJob.FACTORY);
      register(ProcessSignalJob.FACTORY);
      register(FlowCronJob.FACTORY);
      register(TriggerCronJob.FACTORY);
      register(ApiCronJob.FACTORY);
      register(CountFailedEventJob.FACTORY);
      register(MappingResultImportJob.FACTORY);
      register(ResourceCenterDeployJob.FACTORY);
      register(UpdateResourceListJob.FACTORY);
      register(QueryLogJob.FACTORY);
      register(DeleteLogJob.FACTORY);
      register(MServiceImportJob.FACTORY);
      register(ClearAllSolutionJob.FACTORY);
      register(ImportPackagesParseJob.FACTORY);
      register(PackagesExportJob.FACTORY);
      register(ContentSearchJob.FACTORY);
      register(PushJob.FACTORY);
      register(PullJob.FACTORY);
      
      // 外挂类型同样可以使用iscb/job_factory.properties注册
      try {
         // Each value in the optional properties file names a factory class, and a missing file is
         // skipped. A failure while loading is only logged, so the built-in registrations above
         // stay in place.
         InputStream in = JobEngine.class.getClassLoader().getResourceAsStream("iscb/job_factory.properties");
         try {
            if (in != null) {
                  Properties properties = new Properties();
                  properties.load(in);
                  registerExternalFactories(properties);
            }
         } finally {
            DbUtil.close(in);
         }
      } catch (Throwable e) {
         LogFactory.getLog(JobEngine.class).warn("后台任务引擎初始化失败。", e);
      }
   }
   
   public static void notify(long scheduledTime) {
      JobLoader.notify(scheduledTime);
   }
   
   /**
    * This and the owner-based helpers below delegate directly to JobState.
    */
   public static boolean resetFailedJob(long jobId) {
      return JobState.resetFailedJob(jobId);
   }
   
   public static void dropJobByOwnerId(long ownerId) {
      JobState.dropJobByOwnerId(ownerId);
   }
   
   public static boolean dropNoRunningJobByOwnerId(long ownerId) {
      return JobState.dropNoRunningJobByOwnerId(ownerId);
   }
   
   public static boolean existsJobWithOwnerId(long ownerId) {
      return JobState.existsJobWithOwnerId(ownerId);
   }
   
   public static boolean existsRunningJobWithOwnerId(long ownerId) {
      return JobState.existsRunningJobWithOwnerId(ownerId);
   }
   
   public static List<JobInfo> getJobsWithOwnerId(long ownerId) {
      return JobState.getJobsWithOwnerId(ownerId);
   }
   
   public static List<JobInfo> getCreatedJobsWithOwnerId(long ownerId) {
      return JobState.getCreatedJobsWithOwnerId(ownerId);
   }
   
   public static List<JobInfo> getAllJobsWithOwnerId(long ownerId) {
      return JobState.getAllJobsWithOwnerId(ownerId);
   }
   
   /**
    * Tries a local dump first. If JobProgress reports none here, the request is broadcast to
    * JobProgress on the app's nodes.
    */
   public static void dumpStackTrace(long jobId){
      boolean dumped = JobProgress.dumpStackTrace(jobId);
      if (!dumped) {
         BroadcastService.broadcastMessageWithApp(
         "iscb", 
          JobProgress.class.getName(), 
          "dumpStackTrace", new Object[]{jobId});
      }
   }
   
   /**
    * Maps account id to master instance id. It is declared after the static block, which does not
    * touch it.
    */
   private final static ReadLockFreeMap<String, String> masters = new ReadLockFreeMap<String, String>();
   
   /**
    * Calling this static method forces class initialization, which runs the registration block
    * above.
    */
   static void init(){
   }
   
   /**
    * Each entry is handled separately. A null class name is skipped, and a failed instantiation,
    * cast or registration is logged without stopping the remaining entries.
    */
   private static void registerExternalFactories(Properties properties){
      for (Object value : properties.values()) {
         String className= D.s(value);
         if(className!=null){
            try {
               JobFactory factory=(JobFactory)ReflectionUtil.newInstance(className);
               register(factory);
            } catch (Throwable e) {
               LogFactory.getLog(JobEngine.class).warn("后台任务引擎注册工厂类失败，工厂类是："+ className , e);
            }
         }
      }
   }
}
