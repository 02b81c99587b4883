package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.servicehelper.org.OrgUnitServiceHelper，从宿主实体 bos_org 回答组织问题。 */
public class OrgUnitServiceHelper {

    /** 宿主建账套时建的根组织的固定 id。 */
    private static final long ROOT_ORG_ID = 100000L;

    /** 根组织：bos_org 中最早建立（id 最小）的组织；还没有组织时为宿主的固定根组织 id。 */
    public static long getRootOrgId() {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id", null);
        long root = 0L;
        for (DynamicObject org : orgs) {
            long id = org.getLong("id");
            if (id > 0 && (root == 0L || id < root)) {
                root = id;
            }
        }
        return root == 0L ? ROOT_ORG_ID : root;
    }
}
