package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ServiceEventFactory {
    private static final Log logger = LogFactory.getLog(ServiceEventFactory.class);

    public static ServiceEvent create(String fullName) {
        String evtNumber = fullName.substring(fullName.lastIndexOf('/') + 1);
        if (fullName.startsWith("account_event://")) {
            return getServiceEvent(evtNumber);
        }
        throw new IscBizException(String.format(ResManager.loadKDString("全名参数不正确，不支持同步全名为%s的加载服务", "ServiceEventFactory_2", "isc-iscb-platform-core", new Object[0]), fullName));
    }

    private static ServiceEvent getServiceEvent(String evtNumber) {
        boolean isNewDataModel = false;
        try {
            // Asks the fi ai ExtDataModelService whether the event uses the new data model, and
            // the returned object is read through D.x.
            Object result = DispatchServiceHelper.invokeBizService("fi", "ai", "ExtDataModelService", "isNewDataModel", new Object[]{evtNumber});
            isNewDataModel = D.x(result);
        } catch (Throwable t) {
            logger.warn("调用微服务判断是否是新模型出现异常，fi.ai.ExtDataModelService.isNewDataModel，原因是：", t);
            return new AccountEvent(evtNumber);
        }
        if (isNewDataModel) {
            return new AccountEvent(evtNumber);
        }
        // Only a successful call that reports false reaches here.
        return new OldAccountEvent(evtNumber);
    }
}
