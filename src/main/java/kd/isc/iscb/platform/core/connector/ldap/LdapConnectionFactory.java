/*
 * Builds the LDAP connection wrappers for this connector and tests them. Loading the class
 * registers the LDAP script toolkit once, so scripts can call list, search and lookup on those
 * connections.
 */
package kd.isc.iscb.platform.core.connector.ldap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ldap.functions.LdapToolKit;
import kd.isc.iscb.util.script.Script;

public class LdapConnectionFactory implements ConnectionFactory {

	static {
		// Runs once, when the class is first loaded.
		Script.register(new LdapToolKit());
	}

	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		return new LdapConnectionWrapper(this, cfg);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		((LdapConnectionWrapper) cn).test();
	}

}
