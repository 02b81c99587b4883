/*
 * Provides the String tool kit. Calling String(x) converts a value to text, and ParseJson,
 * FormatJson and json2Xml convert between JSON text, objects and XML through Script.parseJson,
 * fastjson and Xml.toXml.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.Xml;

/**
 * 字符串工具包 String：String(x) 转为字符串；String.ParseJson(s)、String.FormatJson(obj)、String.json2Xml(obj)。
 */
public class StringToolKit extends AbstractToolKit {

	public StringToolKit() {
		register(new NativeFunction() {
			@Override
			public String name() {
				return "ParseJson";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// No argument, or a null argument, gives null instead of a parse error.
				return args.length == 0 || args[0] == null ? null : Script.parseJson(Util.toString(args[0]));
			}
		});
		register(new NativeFunction() {
			@Override
			public String name() {
				return "FormatJson";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// Serializes with null map values kept, dates formatted and no circular-reference
				// markers, the same settings Throw.toMessage uses.
				return args.length == 0 ? null
						: JSON.toJSONString(args[0], SerializerFeature.WriteMapNullValue,
								SerializerFeature.WriteDateUseDateFormat,
								SerializerFeature.DisableCircularReferenceDetect);
			}
		});
		register(new NativeFunction() {
			@Override
			public String name() {
				return "json2Xml";
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				Object v = args.length == 0 ? null : args[0];
				// A string is treated as JSON text and parsed first. Any other value, including a
				// Map or List, goes to Xml.toXml as is.
				if (v instanceof String) {
					v = Script.parseJson((String) v);
				}
				return Xml.toXml(v);
			}
		});
	}

	@Override
	public String name() {
		return "String";
	}

	@Override
	public boolean isFor(Object object) {
		// Matches no object, unlike DateToolKit, which matches dates.
		return false;
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Makes the kit itself callable: String(x) returns its text form, and String() or
		// String(null) returns null.
		return args.length == 0 || args[0] == null ? null : Util.toString(args[0]);
	}
}
