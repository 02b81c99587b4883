/*
 * Resolves the source schema of a service-flow trigger through one shared instance, and reports
 * the fixed trigger type and abstract type. The schema is found in three steps: find the
 * definition's released flow, read the event starter's node info, then load the
 * isc_metadata_schema record whose id is stored under data_schema. A definition with no released
 * flow raises a business exception instead.
 */
package kd.isc.iscb.platform.core.connector.ischub.triggerInfo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;

/**
 * 服务流程的触发信息
 */
public class ServiceFlowTriggerInfo implements TriggerInfo {
	private ServiceFlowTriggerInfo() {
	}
	public static final ServiceFlowTriggerInfo INST = new ServiceFlowTriggerInfo();

	@Override
	public String getTriggerType() {
		return "isc_service_flow";
	}

	@Override
	public String getAbstractType() {
		return "S";
	}

	@Override
	public DynamicObject getSrcSchema(long flowDefId) {
		long releasedFlowId = ServiceFlowParser.findReleasedFlowId(flowDefId);
		if (releasedFlowId > 0) {
			Flow releaseFlow = ServiceFlowParser.getFlow(releasedFlowId);
			// The cast requires the released flow to start with an event starter; any other
			// starter type ends in a ClassCastException here.
			EventStarterParser.EventStarter eventStarter = (EventStarterParser.EventStarter)ServiceFlowParser.getStarter(releaseFlow);
			// 事件节点相关模型
			Map<String,Object> nodeInfo = eventStarter.getNodeInfo();
			return BusinessDataServiceHelper.loadSingle(D.l(nodeInfo.get("data_schema")), "isc_metadata_schema");
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("根据流程定义id[%s]找不到已发布的流程定义",
					"ServiceFlowTriggerInfo_2", "isc-iscb-platform-core"), flowDefId));
		}
		
	}

}
