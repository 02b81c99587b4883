/*
 * Builds a validated ORM query for one entity from a list of filter conditions and sort entries,
 * and returns a reader over its matching records. The public get method runs parseFilter, then
 * checkOrderFields, then parseOrderBys, and hands the results to SelfObjectReader. Every filter
 * and sort field is resolved against the entity metadata through getProperty, which follows dotted
 * paths through basedata references. Filter values are converted to the target property's type by
 * cast, which recurses into lists, arrays and JSON array strings before they become query
 * parameters.
 */
package kd.isc.iscb.platform.core.connector.self;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class RetrieveData {

	/**
	 * Filter fields are checked inside parseFilter and sort fields in checkOrderFields, so every
	 * name that reaches the query text has been resolved in the metadata first.
	 */
	public static ObjectReader<Map<String, Object>> get(String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		QFilter[] qFilters = parseFilter(entity, filter);
		checkOrderFields(entity, orderBy);
		String orderBys = parseOrderBys(orderBy);
		return new SelfObjectReader(entity, requires, qFilters, orderBys);
	}


	/**
	 * Folds all conditions into a single parameterized expression, so the array always has one
	 * element, or is null when there are no conditions. Each condition's link joins it to the next
	 * one: only "OR" gives OR, anything else gives AND, and the last link is ignored. For example,
	 * conditions "(" a X 1 with link OR, then b Y 2 ")" give "(a <op> ? OR b <op> ? )" with the
	 * parameters [1, 2].
	 */
	private static QFilter[] parseFilter(String entity, List<Map<String, Object>> conditionList) {
		if (CollectionUtils.isEmpty(conditionList)) {
			return null;
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		StringBuilder sql = new StringBuilder();
		List<Object> params = new  ArrayList<>();
		for (int i = 0; i < conditionList.size(); i++) {
			Map<String, Object> map = conditionList.get(i);

			sql.append(checkBracket(map.get("filter_left_bracket"), '('));
			String field = D.s(map.get("filter_column"));
			checkField(entityType, field);
			String filterCompare = D.s(map.get("filter_compare"));
			String compare = CommonUtil.parseCompareType(filterCompare);
			// The value is converted to the field's property type before the compare helper sees
			// it, so list elements arrive already typed.
			Object filterValue = cast(entityType, field, map.get("filter_value"));
			Object value = CommonUtil.parseCompareValue(filterCompare, filterValue);
			sql.append(field).append(' ').append(compare).append(' ');
			// A collection gets one placeholder per element inside parentheses, for example three
			// values give "(?, ?, ?)".
			if (value instanceof Collection) {
				Collection<?> c = (Collection<?>) value;
				sql.append('(').append(CommonUtil.join(c.size(), "?", ", ")).append(')');
				params.addAll(c);
			} else if (value != null) {
				sql.append(" ? ");
				params.add(value);
			} else if (!compare.equals("is null") && !compare.equals("is not null")) {
				throw new IscBizException(String.format(ResManager.loadKDString("过滤字段%s值为null，请检查数据是否规范!", "RetrieveData_9", "isc-iscb-platform-core"), field));
			}

			sql.append(checkBracket(map.get("filter_right_bracket"), ')'));
			if (i != conditionList.size() - 1) {
				sql.append("OR".equals(map.get("filter_link")) ? " OR " : " AND ");
			}
		}
		return new QFilter[] { QFilter.of(sql.toString(), params.toArray()) };
	}


	/**
	 * Sort fields are pasted into the order text, so the mode is limited to empty, asc or desc
	 * (any case). For example, [{a, desc}, {b, null}] gives "a desc,b ". An empty mode leaves a
	 * trailing space.
	 */
	private static String parseOrderBys(List<Map<String, String>> orderByList) {
		if (CollectionUtils.isEmpty(orderByList)) {
			return null;
		}
		StringBuilder sBuilder = new StringBuilder();
		for (Map<String, String> order : orderByList) {
			if (sBuilder.length() > 0) {
				sBuilder.append(',');
			}
			String mode = String.valueOf(trim(order.get("sort_mode"))).trim();
			if (!mode.isEmpty() && !"asc".equalsIgnoreCase(mode) && !"desc".equalsIgnoreCase(mode)) {
				throw new IllegalArgumentException("Invalid sort mode: " + mode);
			}
			sBuilder.append(order.get("sort_field")).append(' ').append(mode);
		}
		return sBuilder.toString();
	}

	private static void checkOrderFields(String entity, List<Map<String, String>> orderByList) {
		if (CollectionUtils.isEmpty(orderByList)) {
			return;
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		for (Map<String, String> order : orderByList) {
			checkField(entityType, order.get("sort_field"));
		}
	}

	/**
	 * The name must resolve to a property and must carry no leading or trailing whitespace,
	 * because it is concatenated into the query text unchanged.
	 */
	private static void checkField(EntityType entityType, String field) {
		if (field == null || getProperty(entityType, field.trim()) == null || !field.trim().equals(field)) {
			throw new IllegalArgumentException("Invalid field: " + field);
		}
	}

	/**
	 * Returns the bracket text as given. Only the expected bracket character and whitespace pass,
	 * so "((" or " ( " is accepted in the left slot, while ")" there is rejected. Null becomes "".
	 */
	private static String checkBracket(Object value, char bracket) {
		String s = String.valueOf(trim(value));
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != bracket && !Character.isWhitespace(c)) {
				throw new IllegalArgumentException("Invalid bracket: " + s);
			}
		}
		return s;
	}

	/**
	 * Maps null to "", so String.valueOf callers never see the text "null".
	 */
	public static Object trim(Object value) {
		return value != null ? value : "";
	}


	/**
	 * Checks run in this order: List, Object[], a string wrapped in brackets (parsed as a JSON
	 * list with fastjson), and finally a single value. Lists and arrays keep their element order,
	 * and each element is cast again.
	 */
	public static Object cast(EntityType entityType, String field, Object oldValue) {
		if (oldValue == null) {
			return null;
		}
		if (oldValue instanceof List) {
			return castList(entityType, field, (List<?>) oldValue);
		}
		if (oldValue instanceof Object[]) {
			return castArray(entityType, field, (Object[]) oldValue);
		}
		String s = oldValue.toString();
		if (s.startsWith("[") && s.endsWith("]")) {
			List list = (List) JSON.parseObject(s, List.class);
			return castList(entityType, field, list);
		}
		return castSingleValue(entityType, field, oldValue);
	}

	/**
	 * For a basedata property the value is converted to the referenced id property's type. A
	 * multilingual text given as a map yields the entry for the current language. A varchar value
	 * for which D.s returns null falls through to the TextProp branch. Values for property types
	 * not handled here are returned unchanged.
	 */
	private static Object castSingleValue(EntityType entityType, String field, Object oldValue) {
		Object property = getProperty(entityType, field);
		if (property instanceof BasedataProp) {
			property = ((BasedataProp) property).getRefIdProp();
		}
		Object s = null;
		try {
			if (oldValue == null) {
				return null;
			}
			if (property instanceof MuliLangTextProp && oldValue instanceof Map) {
				return ((Map) oldValue).get(Lang.get().name());
			}
			if (property instanceof DateTimeProp) {
				return D.t(oldValue);
			}
			if (property instanceof LongProp || property instanceof BigIntProp) {
				return D.l(oldValue);
			}
			if (property instanceof IntegerProp) {
				return D.i(oldValue);
			}
			if (property instanceof BooleanProp) {
				return D.x(oldValue);
			}
			if (property instanceof VarcharProp && (s = D.s(oldValue)) != null) {
				return s;
			}
			if (!(property instanceof TextProp)) {
				return oldValue;
			}
			return oldValue.toString();
		} catch (Exception e) {
			// The message shows s, which holds a value only once the varchar conversion has run,
			// so other failures report null.
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("无法将属性%1$s的值%2$s转换为%3$s类型!","RetrieveData_10", "isc-iscb-platform-core")
					, field, s, property.getClass()), e);
		}
	}

	/**
	 * A dotted path such as "org.number" resolves "org" on this entity, requires it to be a
	 * basedata property, and then resolves "number" recursively on the referenced entity's type. A
	 * plain name returns whatever getProperty yields, which may be null, and checkField treats
	 * null as invalid.
	 */
	public static DynamicProperty getProperty(EntityType entityType, String field) {
		int index = field.indexOf('.');
		if (index < 0) {
			return entityType.getProperty(field);
		}
		DynamicProperty property = entityType.getProperty(field.substring(0, index));

		if (property instanceof BasedataProp) {

			String name = ((BasedataProp)property).getComplexType().getName();

			MainEntityType type = EntityMetadataCache.getDataEntityType(name);
			return getProperty(type, field.substring(index + 1));
		}
		throw new IllegalArgumentException(
				String.format(ResManager.loadKDString("只支持引用类型属性过滤, 不支持%1$s的属性%2$s作为过滤条件!","RetrieveData_11", "isc-iscb-platform-core"), new Object[] { entityType.getName(), property.getName() }));
	}

	/**
	 * Produces a new list of the same size with each element cast.
	 */
	private static Object castList(EntityType entityType, String field, List<?> array) {
		List<Object> list = new ArrayList<>(array.size());
		for (Object item : array) {
			list.add(cast(entityType, field, item));
		}
		return list;
	}

	/**
	 * Produces a new array of the same length with each element cast.
	 */
	private static Object castArray(EntityType entityType, String field, Object[] array) {
		Object[] ret = new Object[array.length];
		for (int i = 0; i < array.length; i++) {
			Object item = array[i];
			ret[i] = cast(entityType, field, item);
		}
		return ret;
	}
	
	
}
