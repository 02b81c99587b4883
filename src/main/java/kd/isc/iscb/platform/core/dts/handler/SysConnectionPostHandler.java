/*
 * Gives an imported external system connection new assign and encrypt codes, and fixes its
 * connection type.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.lang.reflect.Method;
import java.security.SecureRandom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

public class SysConnectionPostHandler implements PostHandler{
	@Override
	public void handle(DynamicObject o) {
		try {
			// The class is looked up by name at run time and its static code(String) method is
			// called reflectively. Each code is the result for the text of a separate SecureRandom
			// double.
			Class<?> clazz = Class.forName("kd.isc.base.util.aes.MD5Util");
			Method m = clazz.getDeclaredMethod("code", String.class);
			SecureRandom rd = new SecureRandom();
			String assigncode = (String)m.invoke(null, String.valueOf(rd.nextDouble()));
			String encryptcode = (String)m.invoke(null, String.valueOf(rd.nextDouble()));
			o.set("assigncode", assigncode);
			o.set("encryptcode", encryptcode);
			o.set("connectiontype", "EAS");
		} catch (Exception e) {
			throw new IscBizException(ResManager.loadKDString("外部集成系统插件类没有找到！", "SysConnectionPostHandler_0", "isc-iscb-platform-core",new Object[0]),e);
		} 
	}
}
