/*
 * Registers job type RES_IMP_WHITE_LIST for the isc_white_list entity, and restores a job by
 * reading the stored param string as its id.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

public class WhiteListImportJobFactory implements JobFactory {

    @Override
    public String getType() {
        return "RES_IMP_WHITE_LIST";
    }

    @Override
    public String getOwnerEntity() {
        return "isc_white_list";
    }

    @Override
    public Job restore(String title, String param) {
        return new WhiteListImportJob(D.l(param), title);
    }
}
