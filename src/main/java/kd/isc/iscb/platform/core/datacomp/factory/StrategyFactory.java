/*
 * Maps a strategy name to a new comparison strategy instance and rejects any name it does not
 * know.
 */
package kd.isc.iscb.platform.core.datacomp.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.datacomp.strategy.CheckConsistencyStrategy;
import kd.isc.iscb.platform.core.datacomp.strategy.CheckExistStrategy;
import kd.isc.iscb.platform.core.datacomp.strategy.CheckUpdateStrategy;
import kd.isc.iscb.platform.core.datacomp.strategy.CompStrategy;
import kd.isc.iscb.platform.core.datacomp.strategy.CustomStrategy;
import kd.isc.iscb.util.except.IscBizException;

public class StrategyFactory {

    public static CompStrategy getService(String strategyName) {
        // Each call returns a new instance. A null name throws NullPointerException from the
        // string switch. An unknown name throws IscBizException with the name in a localized
        // message.
        switch (strategyName){
            case "CheckUpdate":
                return new CheckUpdateStrategy();
            case "CheckExist":
                return new CheckExistStrategy();
            case "CheckConsistency":
                return new CheckConsistencyStrategy();
            case "Custom":
                return new CustomStrategy();
            default:
                throw new IscBizException(String.format(ResManager.loadKDString("%s对应的策略实现未找到","StrategyFactory_0","isc-iscb-platform-core", new Object[0]),strategyName));
        }
    }

}
