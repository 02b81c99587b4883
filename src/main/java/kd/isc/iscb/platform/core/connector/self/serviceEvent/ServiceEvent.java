/*
 * Contract for returning the schema maps that describe one service.
 */
package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import java.util.List;
import java.util.Map;

public interface ServiceEvent {
    List<Map<String, Object>> getServiceInfo();
}
