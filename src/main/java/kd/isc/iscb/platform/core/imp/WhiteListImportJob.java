/*
 * Import job for whitelist resources, created and restored through WhiteListImportJobFactory. It
 * extends the base omission rule: an entry is also skipped when its stored JSON content fails
 * IscWhiteListUtil.importPreCheckData.
 */
package kd.isc.iscb.platform.core.imp;

import java.util.Map;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.license.IscWhiteListUtil;
import kd.isc.iscb.platform.core.permission.ImportController;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class WhiteListImportJob extends AbstractResourceImportJob {

    public static final JobFactory FACTORY = new WhiteListImportJobFactory();

    public WhiteListImportJob(long id, String title) {
        super(id, title);
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    protected boolean isOmitted(String table, long entryId) {
        // The base rule is checked first, so entries it already omits are never loaded or parsed.
        if (super.isOmitted(table, entryId)) {
            return true;
        }
        DataRow resource = ImportController.loadImportResource(table, entryId);
        // The entry's "fcontent" column holds JSON, which is turned into a map for the pre-check.
        Map<String, Object> importResource = (Map) Json.toObject(D.s(resource.get("fcontent")));
        return !IscWhiteListUtil.importPreCheckData(importResource);
    }
}
