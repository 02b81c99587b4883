/*
 * Resolves configured property values while data is copied. A string shaped as #{...} is matched
 * against a fixed set of built-in expressions: timestamps, generated ids, source ids and their
 * hashes, regex replace, suffix trim and BOS ids. A string wrapped in <% %> is compiled and run as
 * a script over the source row. Anything else is returned unchanged. Hashes over "$keys" join the
 * candidate key fields chosen by the assembler's path depth, so they need both the transformer and
 * the assembler; instances hold one expression and report through runOnSource whether it may run
 * before assembly.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.connector.s.IDUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.feature.tool.date.DateRange;
import kd.isc.iscb.util.script.feature.tool.date.DateToolKit;

public class ExprEvaluator implements Evaluator {
	private String expr;
	private boolean run_before_assembling; // 是否在assemble前执行
	private PropertyAssembler assembler;

	/**
	 * Non-string values pass through as they are. param, data and assembler may be null only for
	 * expressions that never read them, such as #{now} or #{new_uuid()}.
	 */
	public static Object calc(Object value, DataCopyTransformer param, Map<String, Object> data,
			PropertyAssembler assembler) {
		if (!(value instanceof String)) {
			return value;
		}
		String s = D.s(value);
		if (s != null) {
			return handleExpr(param, data, assembler, s);
		}
		return s;
	}

	public static Object calc(Object value) {
		return calc(value, null, null, null);
	}

	private static Object handleExpr(DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler, String s) {
		// Both delimiters must be present, so "#{now" without its closing brace comes back as
		// plain text.
		if (s.startsWith("#{") && s.endsWith("}")) {
			return translate(s, param, data, assembler);
		} else if (s.startsWith("<%") && s.endsWith("%>")) {
			return handleScript(s, param, data, assembler);
		}
		return s;
	}

	private static Object handleScript(String expr, DataCopyTransformer param, Map<String, Object> data,
			PropertyAssembler assembler) {
		// The script sees the row as "src" and, only when a transformer is given, its filter
		// parameters as "params".
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("src", data);
		if (param != null) {
			ctx.put("params", param.getFilterParams());
		}
		Script script = FixScriptUtil.parseScript(expr, param);
		return script.eval(ctx);
	}

	/**
	 * Each value is followed by a newline, in list order, so fields a=1 and b=x give "1\nx\n". A
	 * null field stops the run with a business exception that names the field.
	 */
	public static String calcKeys(DynamicObject o, List<String> judgeFields) {
		StringBuilder sb = new StringBuilder();
		for (String key : judgeFields) {
			Object value = o.get(key);
			if (value == null) {
				throw new IscBizException(
						String.format(ResManager.loadKDString("候选键字段(%s)未赋值，请检查方案配置和源表数据。", "ExprEvaluator_5", "isc-iscb-platform-core", new Object[0]), key));
			}
			sb.append(value).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Exact names are tested before prefixes, so #{now} matches before "#{now-". Any "$keys"
	 * expression is routed to generateKey before the replace, rtrim and boid checks. Unknown
	 * expressions throw IllegalArgumentException.
	 */
	private static Object translate(String s, DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler) {
		if ("#{null}".equals(s)) {
			return "";
		} else if ("#{now}".equals(s)) {
			return new Timestamp(System.currentTimeMillis());
		} else if ("#{today}".equals(s)) {
			return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		} else if (s.startsWith("#{new_")) {
			return generateId(s, data, assembler);
		} else if ("#{ssid}".equals(s)) {
			return param.getSsid();
		} else if ("#{tenant}".equals(s)) {
			return RequestContext.get().getTenantId();
		} else if ("#{ssid+','+soid}".equals(s)) {
			return getSsidPlusSoid(param, data);
		} else if ("#{soid}".equals(s)) {
			return getSoid(param, data);
		} else if ("#{md5(ssid+','+soid)}".equals(s)) {
			return Hash.md5(getSsidPlusSoid(param, data));
		} else if ("#{md5(soid)}".equals(s)) {
			return Hash.md5(D.s(getSoid(param, data)));
		} else if ("#{mur(soid)}".equals(s)) {
			return Hash.mur64(D.s(getSoid(param, data)).getBytes(D.UTF_8));
		} else if ("#{scheduled_time}".equals(s)) {
			return new Timestamp(getDateTime(param));
		} else if (s.startsWith("#{now-")) {
			// 6 is the length of "#{now-", so "#{now-3day}" parses 3 and subtracts three days.
			return parseTimeStamp(System.currentTimeMillis(), s, 6);
		} else if (s.startsWith("#{scheduled_time-")) {
			// 17 is the length of "#{scheduled_time-", so the count starts right after the dash.
			return parseTimeStamp(getDateTime(param), s, 17);
		} else if (isSuperKeyExpr(s)) {
			return generateKey(s, param, data, assembler);

		} else if (s.startsWith("#{replace(")) {
			return replaceSubString(s, data);
		} else if (s.startsWith("#{rtrim(")) {
			return rtrim(s, data);

		} else if (s.startsWith("#{boid(")) {
			// The form is #{boid(a.b, hex)}: the text before the comma is a dotted path into the
			// row, and the text after it is hex-decoded into type bytes.
			s = s.substring(s.indexOf('(') + 1, s.indexOf(')'));
			String[] path = s.substring(0, s.indexOf(',')).trim().split("\\.");
			byte[] bostype = Hex.decode(s.substring(s.indexOf(',') + 1).trim());
			return calcBOSID(param, data, path, bostype);
		} else if ("#{last_month}".equals(s)) {
			// 上个月整月的日期范围
			Calendar date = Calendar.getInstance();
			date.add(Calendar.MONTH, -1);
			return DateRange.calc(DateToolKit.MONTH, date);
		}
		throw new IllegalArgumentException(s);
	}

	private static long getDateTime(DataCopyTransformer param) {
		// The scheduled time is the execution's "createtime", so param and its execution must be
		// set.
		Date createdate = param.getExecution().getDate("createtime");
		return createdate.getTime();
	}

	private static Object calcBOSID(DataCopyTransformer param, Map<String, Object> src, String[] path, byte[] bostype) {
		Object value = PropertyEvaluator.getValue(src, path);
		Object boid = newBOSID(value, bostype);
		return boid;
	}

	public static Object newBOSID(Object value, byte[] bostype) {
		return IDUtil.newBOSID(value, bostype);
	}

	public static Object newIerpID(Object value) {
		return IDUtil.newIerpID(value);
	}

	/**
	 * The form is #{replace(field, 'r1','s1', 'r2','s2')}. The pair list runs from the first comma
	 * to the first ')', is split on commas, and each item loses its first and last character,
	 * which are the quotes.
	 */
	private static Object replaceSubString(String s, Map<String, Object> data) {
		int i = s.indexOf('(');
		int j = s.indexOf(',');
		int k = s.indexOf(')');
		String[] patterns = s.substring(j + 1, k).trim().split(",");
		if (patterns.length % 2 == 1) { // 前后替换，2个为一组
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("表达式“%s”不符合要求。", "ExprEvaluator_6", "isc-iscb-platform-core", new Object[0]), s));
		}
		String field = s.substring(i + 1, j).trim();
		String value = D.s(data.get(field));
		// A missing or null field yields null instead of an error.
		if (value == null) {
			return null;
		}
		for (i = 0; i < patterns.length; i += 2) {
			String regex = patterns[i].trim();
			String replacement = patterns[i + 1].trim();
			// 去掉两端的引号
			String s1 = regex.substring(1, regex.length() - 1);
			String s2 = replacement.substring(1, replacement.length() - 1);
			// Pairs apply in order over the whole value, so each later regex sees the earlier
			// results.
			Util.checkPatternStr(data, s1);
			value = value.replaceAll(s1, s2);
		}
		return value;
	}

	/**
	 * Takes the same #{rtrim(field, 'a','b')} layout as replace. Only the first listed suffix that
	 * the value ends with is cut, and then the loop stops; for example "abc.00" with '.00' becomes
	 * "abc".
	 */
	private static Object rtrim(String s, Map<String, Object> data) {
		int i = s.indexOf('(');
		int j = s.indexOf(',');
		int k = s.indexOf(')');
		String[] patterns = s.substring(j + 1, k).trim().split(",");
		if (patterns.length < 1) {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("表达式“%s”不符合要求。", "ExprEvaluator_6", "isc-iscb-platform-core", new Object[0]), s));
		}
		String field = s.substring(i + 1, j).trim();
		String value = D.s(data.get(field));
		if (value == null) {
			return null;
		}
		for (i = 0; i < patterns.length; i += 1) {
			String regex = patterns[i].trim();
			// 去掉两端的引号
			String s1 = regex.substring(1, regex.length() - 1);
			if (value.endsWith(s1)) {
				// Because the value ends with s1, lastIndexOf finds exactly that final occurrence.
				value = value.substring(0, value.lastIndexOf(s1));
				break;
			}
		}
		return value;
	}

	/**
	 * Any function name followed by "($keys" counts as a key expression.
	 */
	private static boolean isSuperKeyExpr(String expr) {
		return expr.contains("($keys");
	}

	private static Object generateKey(String s, DataCopyTransformer param, Map<String, Object> data,
			PropertyAssembler assembler) {
		if ("#{md5($keys)}".equals(s)) {
			return calcMd5OfKeys(param, data, assembler);
		} else if ("#{mur($keys)}".equals(s)) {
			return calcMur64OfKeys(param, data, assembler);
		} else if ("#{md5s18($keys)}".equals(s)) {
			return calcMd5S18OfKeys(param, data, assembler);
		} else if ("#{mur32($keys)}".equals(s)) {
			return calcMur32OfKeys(param, data, assembler);

		} else if (s.startsWith("#{boid($keys,")) {
			return calcBOSID(param, data, s, assembler);
		}
		throw new IllegalArgumentException(s);
	}

	/**
	 * If the value at the assembler path is an array, each element is overwritten in place with
	 * its own fresh id and the same array is returned. Otherwise a single id is returned.
	 */
	private static Object generateId(String s, Map<String, Object> data, PropertyAssembler assembler) {
		if (assembler == null) {
			return newId(s);
		}
		Object v = PropertyEvaluator.getValue(data, assembler.getPath());
		if (v instanceof Object[]) {
			Object[] list = (Object[]) v;
			for (int i = 0; i < list.length; i++) {
				list[i] = newId(s);
			}
			return list;
		} else {
			return newId(s);
		}
	}

	public static Object newId(String s) {
		if ("#{new_uuid()}".equals(s)) {
			return UUID.randomUUID().toString();
		} else if ("#{new_int_id()}".equals(s)) {
			return IDService.get().genLongId();
		} else if ("#{new_int32_id()}".equals(s)) {
			byte[] bytes = StringUtil.toBytes(UUID.randomUUID());
			// Masking the sign bit keeps the 32-bit hash non-negative; for example, -1 becomes
			// 2147483647.
			return 0x7FFFFFFF & Hash.mur32(bytes); // 取正数
		} else if ("#{new_string_id()}".equals(s)) {
			byte[] bytes = StringUtil.toBytes(UUID.randomUUID());
			// Keeps characters 2 through 19 of the Base64 text of the random UUID bytes, 18 in
			// all, and swaps '+' for '_'.
			return new String(Base64.encode(bytes), StandardCharsets.UTF_8).substring(2, 20).replace('+', '_');
		} else if (s.startsWith("#{new_boid(")) {
			byte[] bytes = StringUtil.toBytes(UUID.randomUUID());
			String type = s.substring(s.indexOf('(') + 1, s.indexOf(')'));
			byte[] bostype = Hex.decode(type);
			return IDUtil.compositeBOID(bytes, bostype);
		}
		throw new UnsupportedOperationException(s);
	}

	/**
	 * 由业务主键生成MD5
	 */
	private static Object calcMd5OfKeys(DataCopyTransformer param, Map<String, Object> tar, PropertyAssembler assembler) {

		String sb = calcKeys(param, tar, assembler);
		return Hash.md5(sb);
	}

	private static Object calcMur64OfKeys(DataCopyTransformer param, Map<String, Object> tar,
			PropertyAssembler assembler) {

		String sb = calcKeys(param, tar, assembler);
		return Math.abs(Hash.mur64(sb.getBytes(D.UTF_8)));
	}

	private static Object calcMd5S18OfKeys(DataCopyTransformer param, Map<String, Object> tar,
			PropertyAssembler assembler) {

		String sb = calcKeys(param, tar, assembler);
		// Keeps the first 18 Base64 characters of the MD5 digest, with '+' swapped for '-'.
		return new String(Base64.encode(Hash.md5(sb.getBytes(D.UTF_8))), 0, 18, D.UTF_8).replace('+', '-');
	}

	private static Object calcMur32OfKeys(DataCopyTransformer param, Map<String, Object> tar,
			PropertyAssembler assembler) {

		String sb = calcKeys(param, tar, assembler);
		return Hash.mur32(sb.getBytes(D.UTF_8));
	}

	private static Object calcBOSID(DataCopyTransformer param, Map<String, Object> tar, String expr,
			PropertyAssembler assembler) {

		String sb = calcKeys(param, tar, assembler);
		byte[] hash = Hash.md5(sb.getBytes(D.UTF_8));
		// The hex type sits between the first comma and the first ')', that is, right after
		// "#{boid($keys,".
		byte[] bostype = Hex.decode(expr.substring(expr.indexOf(',') + 1, expr.indexOf(')')));
		return IDUtil.compositeBOID(hash, bostype);
	}

	private static String calcKeys(DataCopyTransformer param, Map<String, Object> tar, PropertyAssembler assembler) {
		List<String> judgeFields = getJudgeFields(param, assembler);
		return TableUtil.calcKeys(tar, judgeFields);
	}

	/**
	 * Path depth 1 uses the transformer's header candidate keys. Depth 2 uses the keys of the
	 * entry named by the first path segment. Deeper paths throw.
	 */
	private static List<String> getJudgeFields(DataCopyTransformer param, PropertyAssembler assembler) {
		if (assembler.getPathLength() == 1) {
			return param.getJudgeFields();
		} else if (assembler.getPathLength() == 2) {
			return param.getEntryJudgeFields(assembler.getPath(0));
		}
		throw new UnsupportedOperationException("TODO-" + assembler);
	}

	/**
	 * The text between startIndex and the unit suffix is parsed as a long and subtracted in
	 * milliseconds. A negative count moves the time forward, as in "#{now--1hour}".
	 */
	private static Object parseTimeStamp(long timeMillis, String s, int startIndex) {
		if (s.endsWith("day}")) {
			int i = s.indexOf("day}");
			long days = Long.parseLong(s.substring(startIndex, i));
			return new Timestamp(timeMillis - days * 24 * 60 * 60 * 1000);
		} else if (s.endsWith("hour}")) {
			int i = s.indexOf("hour}");
			long hours = Long.parseLong(s.substring(startIndex, i));
			return new Timestamp(timeMillis - hours * 60 * 60 * 1000);
		} else if (s.endsWith("minute}")) {
			int i = s.indexOf("minute}");
			long mins = Long.parseLong(s.substring(startIndex, i));
			return new Timestamp(timeMillis - mins * 60 * 1000);
		}
		throw new IllegalArgumentException(s);
	}

	private static String getSsidPlusSoid(DataCopyTransformer param, Map<String, Object> src) {
		Object soid = getSoid(param, src);
		// Gives text such as "s1,1001": the ssid, a comma, then the row's primary key value.
		return param.getSsid() + "," + soid;
	}

	private static Object getSoid(DataCopyTransformer param, Map<String, Object> src) {
		// The soid is the row value under the source primary key column. A null value stops the
		// run with an exception that names the source table.
		String pk = param.getSourcePrimaryKey();
		Object soid = src.get(pk);
		if (soid == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("%s没有单主键！", "ExprEvaluator_7", "isc-iscb-platform-core", new Object[0]), param.getSourceTable()));
		}
		return soid;
	}

	public ExprEvaluator(String expr, PropertyAssembler assembler) {
		this.expr = expr;
		this.assembler = assembler;
		// Key hashes and new-id expressions are deferred until after assembling; every other
		// expression may run on the source row first.
		this.run_before_assembling = !isSuperKeyExpr(expr) && !expr.startsWith("#{new_");
	}

	@Override
	public String toString() {
		return expr;
	}

	@Override
	public int level() {
		return assembler.getPathLength();
	}

	@Override
	public Object eval(DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler) {
		Object value = calc(expr, param, data, assembler);
		return value;
	}

	@Override
	public boolean runOnSource() {
		return run_before_assembling;
	}

	public boolean isSuperKey() {
		return isSuperKeyExpr(expr);
	}

}
