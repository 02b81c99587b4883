/*
 * Lends a pooled connection: close returns it to its pool once and clears the reference, so repeat
 * closes do nothing and getOlapConnection then returns null.
 */
package kd.isc.iscb.platform.core.connector.olap;

import kd.bos.olap.dataSources.OlapConnection;

public class OlapConnectionProxy {
	private OlapConnection cn;
	private OlapConnectionPool pool;
	
	public OlapConnectionProxy(OlapConnection cn, OlapConnectionPool pool) {
		this.cn = cn;
		this.pool = pool;
	}
	
	public OlapConnection getOlapConnection(){
		return cn;
	}
	public synchronized void close(){
		if(cn != null){
			pool.recycle(cn);
			cn = null;
		}
		
	}
	
}
