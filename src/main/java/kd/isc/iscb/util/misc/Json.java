package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;

/**
 * JSON 工具：序列化时保留空值、日期写为“yyyy-MM-dd HH:mm:ss[.SSS]”、数值不用科学计数法；
 * 反序列化得到 LinkedHashMap（保持字段顺序）、ArrayList 和简单值。
 */
public final class Json {

	private static final SerializeConfig CONFIG = new SerializeConfig();

	private static final SerializerFeature[] FEATURES = { SerializerFeature.WriteMapNullValue,
			SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteBigDecimalAsPlain };

	private static final SerializerFeature[] PRETTY_FEATURES = { SerializerFeature.WriteMapNullValue,
			SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteBigDecimalAsPlain,
			SerializerFeature.PrettyFormat };

	static {
		ObjectSerializer dateSerializer = new ObjectSerializer() {
			@Override
			public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features)
					throws IOException {
				if (object == null) {
					serializer.writeNull();
				} else {
					serializer.write(D.s(object));
				}
			}
		};
		CONFIG.put(Date.class, dateSerializer);
		CONFIG.put(java.sql.Timestamp.class, dateSerializer);
		CONFIG.put(java.sql.Date.class, dateSerializer);
		CONFIG.put(java.sql.Time.class, dateSerializer);
	}

	private Json() {
	}

	public static String toString(Object value) {
		return toString(value, false);
	}

	public static String toString(Object value, boolean pretty) {
		return JSON.toJSONString(value, CONFIG, pretty ? PRETTY_FEATURES : FEATURES);
	}

	/** 解析 JSON 文本，空文本返回 null */
	public static Object toObject(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		return normalize(JSON.parse(text, Feature.OrderedField));
	}

	public static Object toObject(Reader reader) {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		try {
			int n;
			while ((n = reader.read(buf)) >= 0) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			throw CommonError.INPUT_READER_FAILURE.wrap(e);
		}
		return toObject(sb.toString());
	}

	/** 把异常转为可序列化的结构 */
	public static Map<String, Object> wrap(Throwable e) {
		Map<String, Object> map = new LinkedHashMap<String, Object>(4);
		map.put("type", e.getClass().getName());
		map.put("message", StringUtil.getCascadeMessage(e));
		map.put("stack", StringUtil.toString(e));
		return map;
	}

	/** 深拷贝由 Map、List、数组和简单值组成的结构 */
	public static Object copy(Object value) {
		if (value instanceof Map) {
			Map<?, ?> src = (Map<?, ?>) value;
			Map<Object, Object> tar = new LinkedHashMap<Object, Object>(Math.max(src.size() * 2, 4));
			for (Map.Entry<?, ?> e : src.entrySet()) {
				tar.put(e.getKey(), copy(e.getValue()));
			}
			return tar;
		}
		if (value instanceof Collection) {
			Collection<?> src = (Collection<?>) value;
			List<Object> tar = new ArrayList<Object>(src.size());
			for (Object item : src) {
				tar.add(copy(item));
			}
			return tar;
		}
		if (value instanceof Object[]) {
			Object[] src = (Object[]) value;
			Object[] tar = src.clone();
			for (int i = 0; i < tar.length; i++) {
				tar[i] = copy(src[i]);
			}
			return tar;
		}
		if (value instanceof Date) {
			return ((Date) value).clone();
		}
		return value;
	}

	private static Object normalize(Object value) {
		if (value instanceof Map) {
			Map<?, ?> src = (Map<?, ?>) value;
			Map<String, Object> tar = new LinkedHashMap<String, Object>(Math.max(src.size() * 2, 4));
			for (Map.Entry<?, ?> e : src.entrySet()) {
				tar.put(String.valueOf(e.getKey()), normalize(e.getValue()));
			}
			return tar;
		}
		if (value instanceof List) {
			List<?> src = (List<?>) value;
			List<Object> tar = new ArrayList<Object>(src.size());
			for (Object item : src) {
				tar.add(normalize(item));
			}
			return tar;
		}
		return value;
	}
}
