/*
 * Factory registered under the type "update_white_list" that recreates an UpdateCloudWhiteListJob
 * from a stored title and parameter.
 */
package kd.isc.iscb.platform.core.license;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 更新云环境白名单工厂类
 */
public class UpdateCloudWhiteListJobFactory implements JobFactory {

  @Override
  public String getType() {
    return "update_white_list";
  }

  @Override
  public Job restore(String title, String param) {
    return new UpdateCloudWhiteListJob(title, param);
  }

}
