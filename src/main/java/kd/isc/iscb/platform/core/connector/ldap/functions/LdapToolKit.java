/*
 * Gathers the list, search and lookup script functions, and applies them only to objects that are
 * LDAP connection wrappers.
 */
package kd.isc.iscb.platform.core.connector.ldap.functions;

import kd.isc.iscb.platform.core.connector.ldap.LdapConnectionWrapper;
import kd.isc.iscb.util.script.core.AbstractToolKit;

public class LdapToolKit extends AbstractToolKit {

	public LdapToolKit() {
		register(new List());
		register(new Search());
		register(new Lookup());
	}

	public boolean isFor(Object object) {
		return object instanceof LdapConnectionWrapper;
	}
}
