/*
 * Builds the remote address and login details for an OLAP connector from its configuration record,
 * for use by the base remote context proxy; the protocol falls back to "http" and the web app path
 * always ends up joined to host and port by exactly one slash.
 */
package kd.isc.iscb.platform.core.connector.olap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.AbstractRemoteContextProxy;
import kd.isc.iscb.util.dt.D;

public class OlapContext extends AbstractRemoteContextProxy {

	protected OlapContext(DynamicObject cfg) {
		super(cfg);
	}

	@Override
	protected String getRemoteURL() {
		// When D.s yields null for the configured protocol, "http" is used instead.
		String protocal = D.s(cfg.getString("http_protocal"));
        if (protocal == null) {
            protocal = "http";
        }

		String ip = cfg.getString("server_ip");
		String port = cfg.getString("server_port");
		String app = cfg.getString("web_app");

        if (app.startsWith("/")) {
            return protocal + "://" + ip + ":" + port + app;
        } else {
            return protocal + "://" + ip + ":" + port + "/" + app;
        }
	}

	public String getProvider() {
		return cfg.getString("attr1");
	}

	@Override
	public String getUser() {
		return cfg.getString("user");
	}

	@Override
	public String getPwd() {
		return cfg.getString("newpwd");
	}
}
