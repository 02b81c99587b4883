package kd.isc.iscb.util.misc;

/**
 * 宽松的 JSON 输出，用于日志：数据中含无法序列化的对象时不抛异常，退回为对象的字符串形式。
 */
public final class Json2 {

	private Json2() {
	}

	public static String toString(Object value) {
		try {
			return Json.toString(value);
		} catch (RuntimeException e) {
			return String.valueOf(value);
		}
	}
}
