/*
 * Bundles the two attachment-field removal script functions into one toolkit by registering them
 * when it is constructed; its own call returns null and isFor always returns false.
 */
package kd.isc.iscb.platform.core.dc.f.script.attachment.field;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

public class AttachFieldServiceToolkit extends AbstractToolKit implements NativeFunction {

	public AttachFieldServiceToolkit(){
		register(new RemoveByAttachPkId());
		register(new RemoveByAttachUid());
	}
	
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return null;
	}

	public boolean isFor(Object object) {
		return false;
	}

}
