/*
 * Contract for each job type: its type key, rebuilding a job from stored parameter and creator,
 * plus optional owner hooks.
 */
package kd.isc.iscb.platform.core.job;

public interface JobFactory {
   
   /**
    * 任务的类型。
    */
   String getType();
   
   /**
    * 恢复一个任务，用于执行。
    */
   Job restore(String param, String creatorId);
   
   default String getOwnerEntity(){
      return null;
   }
   
   default void cancel(long jobOwner){
      
   }
}
