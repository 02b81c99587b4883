/*
 * Gives scripts read access to an LDAP directory through JNDI, using the host, port, bind user and
 * password from the connector config. Each public operation opens its own DirContext with
 * initContext and closes it before returning, so no directory connection is shared or kept between
 * calls. search turns matching entries into attribute maps, list returns child names, and lookup
 * returns one entry's attributes. test only binds and closes to prove the settings work.
 */
package kd.isc.iscb.platform.core.connector.ldap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ldap.functions.LdapUtil;
import kd.isc.iscb.util.except.IscBizException;

public class LdapConnectionWrapper extends ConnectionWrapper {

    public LdapConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
        super(factory, cfg);
    }

    private DirContext initContext() {
        DynamicObject cfg = getConfig();
        String url = "ldap://" + cfg.getString("server_ip") + ":" + cfg.getString("server_port");
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, cfg.getString("user"));
        // The password comes from the config field newpwd.
        env.put(Context.SECURITY_CREDENTIALS, cfg.getString("newpwd"));
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);

        try {
            DirContext ctx = new InitialDirContext(env);
            return ctx;
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }

    /**
     * Succeeds only if a bind completes. The context is closed at once because it is not needed
     * after the check.
     */
    public void test() {
        try {
            DirContext ctx = initContext();
            ctx.close();
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }


    /**
     * searchScope takes the SearchControls values OBJECT_SCOPE, ONELEVEL_SCOPE or SUBTREE_SCOPE.
     * The result list keeps the order in which the server returns entries.
     */
    public List<Map<String, Object>> search(String dn, String filter, int searchScope) throws NamingException {
        DirContext ctx = initContext();

        try {
            //Create the search controls
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(searchScope);
            // The filter is passed through LdapUtil.encodeFilter before it reaches the server.
            filter = LdapUtil.encodeFilter(filter);

            //Search for objects using the filter
            NamingEnumeration<SearchResult> enumeration = ctx.search(dn, filter, searchControls);

            //Loop through the search results
            List<Map<String, Object>> res = new ArrayList<>(500);
            // Each search result becomes one map. Keys are attribute IDs, and attr.get() stores
            // only the first value of an attribute that has several.
            while (enumeration.hasMore()) {
                Map<String, Object> map = new HashMap<>(16);
                SearchResult searchResult = enumeration.next();
                Attributes attributes = searchResult.getAttributes();
                NamingEnumeration<? extends Attribute> allAttributes = attributes.getAll();
                while (allAttributes.hasMore()) {
                    Attribute attr = allAttributes.next();
                    map.put(attr.getID(), attr.get());
                    // The name key is written after the attributes. If an entry also has an
                    // attribute called name, the relative name replaces it, while fullName holds
                    // the absolute DN. Both keys are written inside the attribute loop, so they
                    // appear only when the entry returns at least one attribute.
                    map.put("name", searchResult.getName());
                    map.put("fullName", searchResult.getNameInNamespace());
                }
                res.add(map);
            }
            return res;
        } finally {
            ctx.close();
        }
    }


    /**
     * Returns the names of the direct children of dn, relative to dn. The context is closed
     * whether or not the listing succeeds.
     */
    public List<String> list(String dn) throws NamingException {
        DirContext ctx = initContext();
        try {
            NamingEnumeration<NameClassPair> list = ctx.list(dn);
            List<String> res = new ArrayList<>(32);
            while (list.hasMore()) {
                res.add(list.next().getName());
            }
            return res;
        } finally {
            ctx.close();
        }
    }


    public Map<String, Object> lookup(String dn) throws NamingException {
        DirContext ctx = initContext();
        try {
            DirContext dirContext = (DirContext) ctx.lookup(dn);
            // Reading attributes for the empty name returns the attributes of the looked-up entry
            // itself. As in search, only the first value of each attribute is kept.
            Attributes attributes = dirContext.getAttributes("");
            NamingEnumeration<? extends Attribute> attrEnum = attributes.getAll();
            Map<String, Object> map = new HashMap<>(16);
            while (attrEnum.hasMore()) {
                Attribute attr = attrEnum.next();
                map.put(attr.getID(), attr.get());
            }
            return map;
        } finally {
            ctx.close();
        }
    }
}
