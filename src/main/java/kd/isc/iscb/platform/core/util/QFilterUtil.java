/*
 * Collects QFilter conditions in call order through a fluent builder and returns them as an array
 * for queries.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件构造：QFilterUtil.builder().put("number", "=", number).build()
 */
public class QFilterUtil {

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final List<QFilter> filters = new ArrayList<QFilter>();

		/**
		 * Private, so instances come only from QFilterUtil.builder().
		 */
		private Builder() {
		}

		public Builder put(String property, String cp, Object value) {
			filters.add(new QFilter(property, cp, value));
			return this;
		}

		public QFilter[] build() {
			// Each call returns a new array of the filters added so far; the builder can keep
			// growing afterwards.
			return filters.toArray(new QFilter[filters.size()]);
		}
	}
}
