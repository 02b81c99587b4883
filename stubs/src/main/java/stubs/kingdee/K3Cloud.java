package stubs.kingdee;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.util.misc.Json;

import stubs.StandInHttp;

/**
 * 替身：代替金蝶云星空（K/3 Cloud）的 WebAPI（站点下 服务名.common.kdsvc）：登录（AuthService.ValidateUser，
 * 按替身的数据中心、用户和密码，成功时以 Cookie 给出会话）、单据查询（DynamicFormService.ExecuteBillQuery，
 * 查替身的业务对象表 BOS_ObjectType 和枚举表 BOS_EnumBill，支持 FieldKeys、简单的 FilterString、StartRow、Limit）
 * 和业务对象元数据（DynamicFormService.QueryBusinessInfo）。数据中心、用户和密码取设置。
 */
public final class K3Cloud {

	public static final String DATA_CENTER = StandIns.setting("ISC_K3CLOUD_DC", "k3dc01");
	public static final String USER = StandIns.setting("ISC_K3CLOUD_USER", "administrator");
	public static final String PASSWORD = StandIns.setting("ISC_K3CLOUD_PASSWORD", "k3pass");

	private static final String SESSION = "kdservice-sessionid";

	/** 业务对象：{FormId, 名称, 表名, 主键, "字段:控件类型:名称:必录"...}；控件类型 12 编码、1 文本、20 小数、5 日期时间、40 枚举 */
	private static final String[][] FORMS = {
			{ "BD_MATERIAL", "物料", "T_BD_MATERIAL", "FMATERIALID", "FNumber:12:编码:1", "FName:1:名称:1",
					"FSpecification:1:规格型号:0", "FCreateDate:5:创建日期:0" },
			{ "BD_Customer", "客户", "T_BD_CUSTOMER", "FCUSTID", "FNumber:12:编码:1", "FName:1:客户名称:1",
					"FPayMethod:40:付款方式:0" } };

	/** 枚举：{枚举 ID, 名称, 值:标题...} */
	private static final String[][] ENUMS = { { "7e5c8f1a-33d4-4b7e-9a51-0c2f6d9b1e42", "付款方式", "01:现金", "02:电汇",
			"03:承兑汇票" } };

	private static final String[] OPERATIONS = { "Save:保存", "Submit:提交", "Audit:审核", "Delete:删除" };

	private final Set<String> sessions = new CopyOnWriteArraySet<String>();

	public static HttpServer start(int port) throws IOException {
		K3Cloud k3 = new K3Cloud();
		return StandInHttp.serve(port, "/", k3::handle);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String service = path.substring(path.lastIndexOf('/') + 1);
		Map<?, ?> req = (Map<?, ?>) StandInHttp.body(ex);
		List<?> params = req == null ? null : (List<?>) Json.toObject((String) req.get("parameters"));
		if (service.endsWith("AuthService.ValidateUser.common.kdsvc")) {
			if (!DATA_CENTER.equals(params.get(0))) {
				StandInHttp.reply(ex, 200, StandIns.map("LoginResultType", 0, "Message", "数据中心不存在：" + params.get(0)));
			} else if (!USER.equals(params.get(1)) || !PASSWORD.equals(params.get(2))) {
				StandInHttp.reply(ex, 200, StandIns.map("LoginResultType", 0, "Message", "用户名或密码错误！"));
			} else {
				String id = UUID.randomUUID().toString();
				// Sessions are held in memory until the process ends and never time out, unlike a
				// real K/3 Cloud site, where idle sessions expire.
				sessions.add(id);
				ex.getResponseHeaders().add("Set-Cookie", SESSION + "=" + id + "; Path=/");
				StandInHttp.reply(ex, 200, StandIns.map("LoginResultType", 1, "Message", null, "Context",
						StandIns.map("UserName", USER, "DBid", DATA_CENTER)));
			}
			return;
		}
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Matcher m = Pattern.compile(SESSION + "=([^;]+)").matcher(cookie == null ? "" : cookie);
		if (!m.find() || !sessions.contains(m.group(1))) {
			StandInHttp.reply(ex, 200, StandIns.map("Result", StandIns.map("ResponseStatus", StandIns.map("IsSuccess",
					Boolean.FALSE, "MsgCode", 1, "Errors", Arrays.asList(StandIns.map("Message", "会话信息已丢失，请重新登录"))))));
		} else if (service.endsWith("DynamicFormService.ExecuteBillQuery.common.kdsvc")) {
			StandInHttp.reply(ex, 200, query((Map<?, ?>) params.get(0)));
		} else if (service.endsWith("DynamicFormService.QueryBusinessInfo.common.kdsvc")) {
			StandInHttp.reply(ex, 200, businessInfo(String.valueOf(((Map<?, ?>) params.get(0)).get("FormId"))));
		} else {
			StandInHttp.reply(ex, 404, "not found: " + path);
		}
	}

	/** 替身持有的两张表，行按列名（大写）取值 */
	private static List<Map<String, Object>> table(String formId) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// Only these two tables exist here, and any other FormId gives an empty row list rather
		// than the error a real K/3 Cloud server returns for an unknown form.
		if ("BOS_ObjectType".equalsIgnoreCase(formId)) {
			for (String[] f : FORMS) {
				rows.add(StandIns.map("FID", f[0], "FNAME", f[1], "FMODELTYPEID", "100", "FDEVTYPE", "0"));
			}
		} else if ("BOS_EnumBill".equalsIgnoreCase(formId)) {
			for (String[] e : ENUMS) {
				for (int i = 2; i < e.length; i++) {
					String[] v = e[i].split(":");
					rows.add(StandIns.map("FID", e[0], "FNAME", e[1], "FVALUE", v[0], "FCAPTION", v[1]));
				}
			}
		}
		return rows;
	}

	private static final Pattern IN = Pattern.compile("(\\w+)\\s+in\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);
	private static final Pattern CMP = Pattern.compile("(\\w+)\\s*(=|!=|<>)\\s*'?([^']*?)'?");

	private static Object query(Map<?, ?> p) {
		String filter = p.get("FilterString") == null ? "" : p.get("FilterString").toString().trim();
		List<List<Object>> result = new ArrayList<List<Object>>();
		int skip = p.get("StartRow") == null ? 0 : Integer.parseInt(p.get("StartRow").toString());
		int limit = p.get("Limit") == null ? 0 : Integer.parseInt(p.get("Limit").toString());
		for (Map<String, Object> row : table(String.valueOf(p.get("FormId")))) {
			if (!matches(row, filter) || skip-- > 0) {
				continue;
			}
			List<Object> values = new ArrayList<Object>();
			for (String key : String.valueOf(p.get("FieldKeys")).split(",")) {
				values.add(row.get(key.trim().toUpperCase(Locale.ROOT)));
			}
			result.add(values);
			if (limit > 0 && result.size() >= limit) {
				break;
			}
		}
		return result;
	}

	/** 以 and 连接的 列 in (...)、列 = 值、列 != 值 */
	private static boolean matches(Map<String, Object> row, String filter) {
		if (filter.isEmpty()) {
			return true;
		}
		// Only clauses joined by "and" that have the forms "col in (...)", "col = value", "col !=
		// value" or "col <> value" are understood. Anything else, such as "or", "like", "<" or
		// ">", throws an exception. The real ExecuteBillQuery accepts a full SQL-style
		// FilterString.
		for (String clause : filter.split("(?i)\\s+and\\s+")) {
			Matcher in = IN.matcher(clause.trim());
			Matcher cmp = CMP.matcher(clause.trim());
			if (in.matches()) {
				List<String> values = Arrays.asList(in.group(2).replace("'", "").split("\\s*,\\s*"));
				if (!values.contains(String.valueOf(row.get(in.group(1).toUpperCase(Locale.ROOT))))) {
					return false;
				}
			} else if (cmp.matches()) {
				boolean eq = cmp.group(3).equals(String.valueOf(row.get(cmp.group(1).toUpperCase(Locale.ROOT))));
				if (eq != "=".equals(cmp.group(2))) {
					return false;
				}
			} else {
				throw new IllegalArgumentException("不支持的过滤条件：" + clause);
			}
		}
		return true;
	}

	private static List<Map<String, Object>> name(String value) {
		return Arrays.asList(StandIns.map("Key", 2052, "Value", value));
	}

	private static Object businessInfo(String formId) {
		String[] form = null;
		for (String[] f : FORMS) {
			if (f[0].equalsIgnoreCase(formId)) {
				form = f;
			}
		}
		if (form == null) {
			return StandIns.map("Result", StandIns.map("ResponseStatus", StandIns.map("IsSuccess", Boolean.FALSE,
					"Errors", Arrays.asList(StandIns.map("Message", "业务对象不存在：" + formId))), "NeedReturnData", null));
		}
		List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
		for (int i = 4; i < form.length; i++) {
			String[] f = form[i].split(":");
			Map<String, Object> field = StandIns.map("Key", f[0], "Name", name(f[2]), "FieldName", f[0].toUpperCase(Locale.ROOT),
					"PropertyName", f[0].substring(1), "ElementType", Integer.parseInt(f[1]), "FieldType", 0, "MustInput",
					Integer.parseInt(f[3]));
			if ("40".equals(f[1])) {
				field.put("EnumObjectId", ENUMS[0][0]);
			}
			fields.add(field);
		}
		Map<String, Object> head = StandIns.map("Key", "FBillHead", "EntityType", "HeadEntity", "TableName", form[2],
				"EntryPkFieldName", form[3], "Name", name(form[1]), "Fields", fields);
		List<Map<String, Object>> operations = new ArrayList<Map<String, Object>>();
		for (String op : OPERATIONS) {
			String[] o = op.split(":");
			operations.add(StandIns.map("OperationNumber", o[0], "OperationName", name(o[1])));
		}
		Map<String, Object> data = StandIns.map("Id", form[0], "Name", name(form[1]), "PkFieldType", "System.Int64",
				"Entrys", Arrays.asList(head), "Operations", operations);
		return StandIns.map("Result", StandIns.map("ResponseStatus", StandIns.map("IsSuccess", Boolean.TRUE),
				"NeedReturnData", data));
	}
}
