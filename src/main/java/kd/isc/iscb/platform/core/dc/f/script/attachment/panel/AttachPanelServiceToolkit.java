/*
 * Bundles the two attachment-panel removal script functions, removeAllByBillId and
 * removeByAttachNumber, into one toolkit at construction; its own call returns null and isFor
 * always returns false.
 */
package kd.isc.iscb.platform.core.dc.f.script.attachment.panel;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

public class AttachPanelServiceToolkit extends AbstractToolKit implements NativeFunction {
	public AttachPanelServiceToolkit() {
		register(new RemoveAllByBillId());
		register(new RemoveByAttachNumber());
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return null;
	}

	public boolean isFor(Object object) {
		return false;
	}

}
