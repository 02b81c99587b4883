/*
 * Script function uploadAndBindFile takes five positional arguments, uploads and binds through
 * FileUtil, and returns only TRUE, discarding the file details.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

public class UploadAndBindFile implements NativeFunction {
	public String name() {
		return "uploadAndBindFile";
	}

	public Object call(ScriptContext ctx, Object[] args) {
		FileUtil.uploadAndBindFile(name(), args);
		return Boolean.TRUE;
	}
}
