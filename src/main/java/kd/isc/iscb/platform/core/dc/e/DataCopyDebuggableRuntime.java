/*
 * Exposes the data at one debugger pause as a read-only script context. get returns the "src",
 * "tar" and "params" maps, and "#vars" returns a map of localized labels for whichever of them are
 * non-null. set always returns false, so scripts cannot change these values.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.encoding.Hash;

public class DataCopyDebuggableRuntime implements DebuggableRuntime {
	
	private DataCopyDebuggableResource res;
	private Map<String, Object> src;
	private Map<String, Object> tar;
	private Map<String, Object> params;
	private String id;
	
	public DataCopyDebuggableRuntime(DataCopyDebuggableResource res, Map<String, Object> params, Map<String, Object> src, 
			Map<String, Object> tar) {
		this.res = res;
		this.params = params;
		this.src = src;
		this.tar = tar;
		// The id is the MD5 of the resource id combined with the current thread's string form, so
		// pauses on different threads get different ids.
		this.id = Hash.md5(res.getResourceId() + Thread.currentThread());
	}

	public String getId() {
		return id;
	}

	@Override
	public DebuggableResource getResource() {
		return res;
	}
	
	@Override
	public Context getContext() {
		return new Context() {
			
			@Override
			public boolean set(String property, Object value) {
				return false;
			}
			
			@Override
			public Object get(String property) {
				if ("src".equals(property)) {
					return src;
				} else if ("tar".equals(property)) {
					return tar;
				} else if ("params".equals(property)) {
					return params;
				} else if ("#vars".equals(property)) {
					return getVariables();
				} else {
					return null;
				}
			}
			
			private Object getVariables() {
				Map<String, Object> vars = new HashMap<String, Object>();
				if (src != null) {
					vars.put("src", ResManager.loadKDString("源单数据","DataCopyDebuggableRuntime_0","isc-iscb-platform-core",
							new Object[0]));
				}
				if (tar != null) {
					vars.put("tar", ResManager.loadKDString("目标单数据","DataCopyDebuggableRuntime_1","isc-iscb-platform-core",
							new Object[0]));
				}
				if (params != null) {
					vars.put("params", ResManager.loadKDString("参数","DataCopyDebuggableRuntime_2","isc-iscb-platform-core",
							new Object[0]));
				}
				return vars;
			}
			
			@Override
			public boolean contains(String property) {
				// True only when get returns a non-null value, so an unknown property or a null
				// map both count as absent.
				return get(property) != null;
			}
		};
	}

}
