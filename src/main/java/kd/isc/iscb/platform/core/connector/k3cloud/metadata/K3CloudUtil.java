/*
 * Assembles the connection details and request envelopes for K3 Cloud WebApi calls and lists the
 * server's metadata ids. getMetaList pages through BOS_ObjectType and then BOS_EnumBill with
 * ExecuteBillQuery, tagging each fid as ENTITY or ENUM in one shared map. Every query body passes
 * through getRequestParams, which serialises the parameters to JSON and escapes CJK characters.
 * The remaining helpers build the base URL and the login parameter list from a configuration
 * object, and list the server's data centers.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.metadata;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudMLStringSetter;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class K3CloudUtil {

	public static Map<String, MetaType> getMetaList(K3CloudProxyContext ctx) {
		Map<String, MetaType> metas = new HashMap<>(16);
		// Entities are added before enums, so if an id appears in both lists the ENUM tag
		// overwrites ENTITY.
		getEntityList(ctx, metas);
		getEnumList(ctx, metas);
		return metas;
	}

	/**
	 * 获取数据库枚举项列表
	 *
	 * @param ctx
	 * @param metas
	 */
	public static void getEnumList(K3CloudProxyContext ctx, Map<String, MetaType> metas) {
		String url = ctx.getRemoteURL()
				+ "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
		int limit = 2000;
		int startRow = 0;
		int i = 0;
		getEnumList(ctx, metas, url, limit, startRow, i);
	}

	private static void getEnumList(K3CloudProxyContext ctx, Map<String, MetaType> metas, String url, int limit,
			int startRow, int i) {
		// The startRow argument is always overwritten here. Paging depends only on i, so page i
		// starts at row i*2000.
		startRow = i * limit;
		Map<String, Object> param = new HashMap<>(3);
		param.put("FormId", "BOS_EnumBill");
		param.put("FieldKeys", "fid");
		param.put("StartRow", startRow);
		List<Map<String, Object>> params = Collections.singletonList(param);

		List<List<String>> enumList = (List<List<String>>) NetUtil
				.asyncHttpInvoke(url, getRequestParams(params), CookieCache.get(ctx.getConfig()));
		// An empty page after the first means the previous page was exactly full and the list is
		// done. With 4000 enums, the request at row 4000 comes back empty and ends the paging.
		if (enumList.isEmpty() && i > 0) {
			return;
		}
		// This is reached only when the very first page is empty, which is treated as a failure
		// rather than as an empty list.
		if (enumList.size() < 1) {
			throw new IscBizException("enumList size is :" + enumList.size());
		}
		for (List<?> enmu : enumList) {
			metas.put(enmu.get(0).toString(), MetaType.ENUM);
		}

		// A short page ends the recursion. With 4500 rows, pages start at 0, 2000 and 4000, and
		// the 500-row third page stops it. The literal 2000 matches the limit callers pass, and
		// each extra page adds one recursion level.
		if (enumList.size() < 2000) {
			return;
		}

		i++;
		getEnumList(ctx, metas, url, limit, startRow, i);
	}

	/**
	 * 获取BO或BD
	 *
	 * @param ctx
	 * @param metas
	 */
	public static void getEntityList(K3CloudProxyContext ctx, Map<String, MetaType> metas) {
		String url = ctx.getRemoteURL()
				+ "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
		int limit = 2000;
		int i = 0;
		getEntityList(ctx, metas, url, limit, i);
	}

	private static void getEntityList(K3CloudProxyContext ctx, Map<String, MetaType> metas, String url, int limit,
			int i) {
		Map<String, Object> param = new HashMap<>(4);
		param.put("FormId", "BOS_ObjectType");
		param.put("FieldKeys", "fid");
		// The filter values are sent to the server exactly as written, so only those model and dev
		// types are listed as entities.
		param.put("FilterString", "FMODELTYPEID in (100,400) and Fdevtype !=2");
		param.put("StartRow", i * limit);
		List<Map<String, Object>> params = Collections.singletonList(param);

		List<List<Object>> entityList = (List<List<Object>>) NetUtil
				.asyncHttpInvoke(url, getRequestParams(params), CookieCache.get(ctx.getConfig()));
		if (entityList.isEmpty() && i > 0) {
			return;
		}
		if (entityList.size() < 1) {
			throw new IscBizException("metaList size is :" + entityList.size());
		}
		for (List<?> entity : entityList) {
			metas.put(entity.get(0).toString(), MetaType.ENTITY);
		}

		// This uses the same paging rules as getEnumList: the first page must be non-empty, and a
		// page under 2000 rows or a later empty page stops the paging.
		if (entityList.size() < 2000) {
			return;
		}

		i++;
		getEntityList(ctx, metas, url, limit, i);
	}

	/**
	 * 通过app_info获取ip，获取baseURL
	 *
	 * @param cfg
	 * @return
	 */
	public static String generateURL(DynamicObject cfg) {
		String protocal = getHttpProtocal(cfg);
		// No separator is added between the port and web_app, so web_app supplies any leading
		// slash, and its ending decides how later service paths join.
		return protocal + "://" + cfg.get("server_ip") + ":" + cfg.get("server_port") + cfg.get("web_app");
	}

	/**
	 * 拼接基础参数
	 *
	 * @param cfg
	 * @return
	 */
	public static Object getParas(DynamicObject cfg) {
		List<Object> paras = new ArrayList<>(4);
		Object dc = cfg.get("data_center");
		Object user = cfg.get("user");
		Object pw = cfg.get("password");
		// The result is placed fourth in the list, after data center, user and password, and
		// callers depend on that order.
		Integer icid = K3CloudMLStringSetter.getMLkay(cfg.get("icid"));

		// The checks run before anything is added to the list. Only the first empty value among
		// data center, user and password is reported.
		checkParams(dc, user, pw);

		paras.add(dc);
		paras.add(user);
		paras.add(pw);
		paras.add(icid);

		return paras;
	}

	private static void checkParams(Object dc, Object user, Object pw) {
		if (ObjectUtils.isEmpty(dc)) {
			throw new IscBizException(ResManager.loadKDString("数据中心不能为空，请检查", "K3CloudUtil_0",
					"isc-iscb-platform-core", new Object[0]));
		} else if (ObjectUtils.isEmpty(user)) {
			throw new IscBizException(ResManager.loadKDString("登录用户不能为空，请检查", "K3CloudUtil_1",
					"isc-iscb-platform-core", new Object[0]));
		} else if (ObjectUtils.isEmpty(pw)) {
			throw new IscBizException(ResManager.loadKDString("登录密码不能为空，请检查", "K3CloudUtil_2",
					"isc-iscb-platform-core", new Object[0]));
		}
	}

	private static String getHttpProtocal(DynamicObject cfg) {
		String protocal = D.s(cfg.getString("http_protocal"));
		// When the configured protocol converts to null, plain http is used.
		if (protocal == null) {
			protocal = "http";
		}
		return protocal;
	}

	/**
	 * 在必要的参数基础上加上--通讯必要的其他参数
	 *
	 * @param paras
	 * @return
	 */
	public static Object getRequestParams(Object paras) {
		Map<String, Object> params = new HashMap<>(6);
		UUID uuid = UUID.randomUUID();
		int hashCode = uuid.toString().hashCode();
		params.put("format", 1);
		params.put("useragent", "ApiClient");
		// The rid is the hash of a random UUID string, so it differs per request; two requests can
		// still collide on it.
		params.put("rid", hashCode);
		// Callers pass a single-element list, so parameters holds a JSON array with one query
		// object.
		params.put("parameters", chinaToUnicode(Json.toString(paras, true)));
		params.put("timestamp", new Date().toString());
		params.put("v", "1.0");
		return params;
	}

	private static String chinaToUnicode(String str) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			int chr1 = str.charAt(i);
			// 汉字范围 0x4E00-0x29FA5
			if (chr1 >= 19968 && chr1 <= 171941) {
				result.append("\\u").append(Integer.toHexString(chr1));
			} else {
				result.append(str.charAt(i));
			}
		}
		return result.toString();
	}

	/**
	 * 根据前端配置参数获取数据中心
	 *
	 * @param protocal
	 * @param ip
	 * @param port
	 * @param app
	 * @return
	 */
	public static List<String> getDataCenterList(String protocal, String ip, String port, String app) {
		if (StringUtil.isEmpty(protocal) || StringUtil.isEmpty(ip) || StringUtil.isEmpty(port)
				|| StringUtil.isEmpty(app)) {
			throw new IscBizException(
					ResManager.loadKDString("协议，ip，端口，Web应用名不能为空", "K3CloudUtil_3", "isc-iscb-platform-core", new Object[0]));
		}
		return getDataCenters(protocal, ip, port, app);
	}

	private static List<String> getDataCenters(String protocal, String ip, String port, String app) {
		// The app value is joined directly to the service name, so it must include its own
		// slashes, for example /k3cloud/.
		String url = protocal + "://" + ip + ":" + port + app
				+ "Kingdee.BOS.ServiceFacade.ServicesStub.Account.AccountService.GetDataCenterList.common.kdsvc";
		String response = NetUtil.httpRead(url, "UTF-8");
		List<Map<String, Object>> results = JSON.parseObject(response, List.class);
		List<String> ids = new ArrayList<>(results.size());
		for (Map<String, Object> result : results) {
			String number = D.s(result.get("Number"));
			String id = D.s(result.get("Id"));
			ids.add(number + '　' + '(' + id + ')');
		}
		return ids;
	}

}
