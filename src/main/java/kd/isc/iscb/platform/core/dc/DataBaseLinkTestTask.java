/*
 * Schedule task for database-link testing. execute receives a request context and parameter map
 * and returns without using them, and saveHubEvent has no body.
 */
package kd.isc.iscb.platform.core.dc;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class DataBaseLinkTestTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
	}
	
	private void saveHubEvent(String state, DynamicObject dblink, Throwable error){
	}

}
