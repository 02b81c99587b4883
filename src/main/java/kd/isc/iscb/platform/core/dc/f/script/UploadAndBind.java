/*
 * Script function uploadAndBind takes a single map holding content, fileName, entityName, field,
 * entityPk, appId and formId. It checks the map and turns it into positional Params. It then
 * uploads the file with the app and form ids, binds it, and returns its url, id and uid.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class UploadAndBind implements NativeFunction {
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (!(args[0] instanceof Map)) {
			throw new IscBizException(ResManager.loadKDString("uploadAndBind函数入参必须为map类型", "UploadAndBind_0",
					"isc-iscb-platform-core", new Object[0]));
		}
		Map<String, Object> map = (Map<String, Object>) args[0];
		// checkParams requires appId and formId, which Params does not check. Params then repeats
		// the content checks and adds the record existence check.
		FileUtil.checkParams(name(), map);
		String appId = D.s(map.get("appId"));
		String formId = D.s(map.get("formId"));
		Params ps = getParams(map);
		String url = FileUtil.uploadFileToServer(name(), ps.getContent(), ps.getFilename(), appId, formId,
				ps.getPk());

		long id = IDService.get().genLongId();
		FileUtil.bindFile(ps, url, id);
		Map<String, Object> fileInfo = new HashMap<>(3);
		fileInfo.put("url", url);
		fileInfo.put("id", id);
		fileInfo.put("uid", ps.getUid());
		return fileInfo;
	}

	private Params getParams(Map<String, Object> map) {
		byte[] content = (byte[]) (byte[]) map.get("content");
		String fileName = D.s(map.get("fileName"));
		String entityName = D.s(map.get("entityName"));
		String field = D.s(map.get("field"));
		Object pkId = map.get("entityPk");
		// The order must match the Params constructor: entity name, key, field, file name,
		// content.
		Object[] objs = new Object[] { entityName, pkId, field, fileName, content };
		Params ps = new Params(objs);
		return ps;
	}

	@Override
	public String name() {
		return "uploadAndBind";
	}

}
