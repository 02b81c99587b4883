/*
 * Checks gray feature license states for a number with no record and for records whose account or
 * environment sign does not match, and that a refusal is written back to the record's state
 * column. feature() saves a record in state S with either a sign generated for its number or a
 * fixed foreign string.
 */
package kd.isc.iscb.platform.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.license.GrayFeatureUtil.State;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 灰度特性许可：没有、伪造或不属于本账套/本环境的许可都不放行，并纠正记录中的状态。
 */
public class GrayFeatureUtilTest extends HostTestBase {

    static String feature(String account, boolean ownEnvSign) {
        String number = "t1_gray_" + System.nanoTime();
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_gray_feature");
        o.set("number", number);
        o.set("tenant", "isc");
        o.set("account", account);
        // Only a sign generated from the record's own number counts as this environment's sign.
        o.set("env_sign", ownEnvSign ? GrayFeatureUtil.generateEnvSign(number) : "other-env");
        o.set("state", "S");
        o.set("license_content", "0123456789abcdef0123456789abcdef0123456789abcdef");
        SaveServiceHelper.save(new DynamicObject[] {o});
        return number;
    }

    @Test
    public void featureWithoutValidLicenseIsRefused() {
        String none = "t1_gray_none_" + System.nanoTime();
        assertEquals(State.N, GrayFeatureUtil.getLicenseState(none));
        IscBizException e = assertThrows(IscBizException.class, () -> GrayFeatureUtil.checkLicenseState(none));
        assertTrue(e.getMessage().contains("没有灰度特性许可"));
        // Saving a license for a number with no record is expected to throw and to leave the state
        // at N.
        assertThrows(IscBizException.class,
                () -> GrayFeatureUtil.saveLicense(none, "0123456789abcdef0123456789abcdef0123456789abcdef"));
        assertEquals(State.N, GrayFeatureUtil.getLicenseState(none));

        // Expected states: account 2 with a correct sign gives X2, account 1 with a foreign sign
        // X3, and account 1 with a correct sign X1, which is also written back to the record.
        assertEquals(State.X2, GrayFeatureUtil.getLicenseState(feature("2", true)));
        assertEquals(State.X3, GrayFeatureUtil.getLicenseState(feature("1", false)));
        String forged = feature("1", true);
        assertEquals(State.X1, GrayFeatureUtil.getLicenseState(forged));
        assertEquals("X1", QueryServiceHelper.queryOne("isc_gray_feature", "state",
                new QFilter[] {new QFilter("number", "=", forged)}).getString("state"));
    }
}
