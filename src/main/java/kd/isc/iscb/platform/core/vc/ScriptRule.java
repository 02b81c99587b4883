/*
 * Converts a value by evaluating a configured script. The constructor keeps the script text, and
 * cast compiles it on first use. Each evaluation gets a fresh variable map holding the input as
 * param, the source and target connections with service invokers for each, a self connection, the
 * rule's configuration and helper functions.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.connector.webapi.DynamicObjectContext;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.ServiceInvoker;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.DecodeFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.EncodeFunction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

class ScriptRule extends AbstractValueConversionRule {
	/**
	 * The compiled form is filled on the first cast and reused by later calls.
	 */
	private Script script;
	private String s;

	ScriptRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);

		// isc_script_tag is preferred, and isc_script is read only when it gives null; neither
		// gives an error naming the rule number.
		String s = D.s(cfg.get("isc_script_tag"));
		if (s == null) {
			s = D.s(cfg.get("isc_script"));
		}
		if (s == null) {
			throw new NullPointerException(String.format(ResManager.loadKDString("脚本规则（%s）没有脚本内容。", "ScriptRule_2",
					"isc-iscb-platform-core", new Object[0]), cfg.get("number")));
		}
		this.s = s;
	}

	@Override
	public Object cast(String param) {
		Script script = this.script;
		if (script == null) {
			script = this.script = IscScript.compile(s);
		}

		// A new map is built on each call, so anything a script stores in it does not carry over
		// to the next conversion.
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("$src", getSourceConnection());
		ctx.put("$tar", getTargetConnection());
		ctx.put("$tar_service", new ServiceInvoker(getTargetConnection(), null));
		ctx.put("$src_service", new ServiceInvoker(getSourceConnection(), null));
		ctx.put("$this", new SelfConnection());
		ctx.put("param", param);
		ctx.put("$rule_number", getRuleConfig().get("number"));
		ctx.put("$rule", new DynamicObjectContext(getRuleConfig()));
		ctx.put("encode", new EncodeFunction());
		ctx.put("decode", new DecodeFunction());
		ctx.put("bizQuery", new BizQueryFunction());
		ctx.put("invokeMicroService", new MicroServiceInvoker());
		ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());

		// The script's result is returned unchanged, null included.
		Object value = script.eval(ctx);
		return value;
	}

	@Override
	public boolean useDbCache() {
		DynamicObject cfg = getRuleConfig();
		return D.x(cfg.getString("iscached"));
	}

	@Override
	public boolean useRedisCache() {
		// Redis caching shares the iscached flag with the database cache.
		return useDbCache();
	}
}
