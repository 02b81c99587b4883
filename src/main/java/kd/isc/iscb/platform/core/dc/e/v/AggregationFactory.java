/*
 * Turns an aggregation expression string into an Aggregation that transforms a value, with access
 * to the source row map. get is the entry point. It returns null for a null expression; otherwise
 * it parses the expression and wraps the result so toString gives back the expression text. parse
 * splits '::' chains into a CompositeAggregation whose steps run left to right. It maps each
 * single expression to an implementation by its prefix or exact name, and many of these are
 * wrapped in AggregationAdapter for null and nested-array handling.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.v.a.AdjustLevel;
import kd.isc.iscb.platform.core.dc.e.v.a.Avg;
import kd.isc.iscb.platform.core.dc.e.v.a.Count;
import kd.isc.iscb.platform.core.dc.e.v.a.DateParser;
import kd.isc.iscb.platform.core.dc.e.v.a.DecimalParser;
import kd.isc.iscb.platform.core.dc.e.v.a.Decode;
import kd.isc.iscb.platform.core.dc.e.v.a.DefaultValue;
import kd.isc.iscb.platform.core.dc.e.v.a.Encode;
import kd.isc.iscb.platform.core.dc.e.v.a.If;
import kd.isc.iscb.platform.core.dc.e.v.a.Indexer;
import kd.isc.iscb.platform.core.dc.e.v.a.IntegerParser;
import kd.isc.iscb.platform.core.dc.e.v.a.Join;
import kd.isc.iscb.platform.core.dc.e.v.a.Locator;
import kd.isc.iscb.platform.core.dc.e.v.a.LongParser;
import kd.isc.iscb.platform.core.dc.e.v.a.NullIf;
import kd.isc.iscb.platform.core.dc.e.v.a.RepeatOnEntry;
import kd.isc.iscb.platform.core.dc.e.v.a.Rtrim;
import kd.isc.iscb.platform.core.dc.e.v.a.Split;
import kd.isc.iscb.platform.core.dc.e.v.a.SplitToList;
import kd.isc.iscb.platform.core.dc.e.v.a.StringParser;
import kd.isc.iscb.platform.core.dc.e.v.a.Sum;
import kd.isc.iscb.platform.core.dc.e.v.a.ToEasID;
import kd.isc.iscb.platform.core.dc.e.v.a.ToLongID;
import kd.isc.iscb.platform.core.dc.e.v.a.ToMd5I64;
import kd.isc.iscb.platform.core.dc.e.v.a.ZeroAsNull;

public class AggregationFactory {
	public static Aggregation get(String property, String aggr) {
		if (aggr == null) {
			return null;
		}
		Aggregation impl = parse(property, aggr);
		return new AggregationWrapper(aggr, impl);
	}

	private static Aggregation parse(String property, String aggr) {
		// "a::b::c" chains several aggregations in order
		if (aggr.contains("::")) {
			// Each part goes back through get, so every step is wrapped and may be any supported
			// form; e.g. 'sum::string' gives two steps, Sum then StringParser.
			String[] array = aggr.split("::");
			Aggregation[] list = new Aggregation[array.length];
			for (int i = 0; i < list.length; i++) {
				list[i] = get(property, array[i]);
			}
			return new CompositeAggregation(list);
		}
		// A bracketed expression becomes a Locator when it contains '=' anywhere, otherwise an
		// Indexer; e.g. '[0]' goes to Indexer.
		if (aggr.startsWith("[") && aggr.endsWith("]")) {
			if (aggr.indexOf('=') >= 0) {
				return new Locator(property, aggr);
			} else {
				return new AggregationAdapter(new Indexer(aggr));
			}
		}

		// Checks run in this order and the first match wins, so routing depends only on the
		// leading text; the full expression string is handed to the chosen constructor.
		if (aggr.startsWith("repeat_on(")) {
			return new RepeatOnEntry(property, aggr);
		}

		if (aggr.startsWith("if(")) {
			return new If(property, aggr);
		}

		if (aggr.startsWith("null_if(")) {
			return new NullIf(property, aggr);
		}

		if ("sum".equals(aggr)) {
			return new AggregationAdapter(new Sum());
		}
		if ("avg".equals(aggr)) {
			return new AggregationAdapter(new Avg());
		}
		if ("count".equals(aggr)) {
			return new AggregationAdapter(new Count());
		}
		if ("string".equals(aggr)) {
			return new AggregationAdapter(new StringParser());
		}
		if ("int".equals(aggr)) {
			return new AggregationAdapter(new IntegerParser());
		}
		if ("long".equals(aggr)) {
			return new AggregationAdapter(new LongParser());
		}
		if ("decimal".equals(aggr)) {
			return new AggregationAdapter(new DecimalParser());
		}
		// Both the bare 'date' and the 'date(...)' form reach DateParser with the full text.
		if (aggr.startsWith("date(") || aggr.equals("date")) {
			return new AggregationAdapter(new DateParser(aggr));
		}
		if (aggr.startsWith("split(")) {
			return new Split(aggr);
		}
		if (aggr.startsWith("rtrim(")) {
			return new Rtrim(aggr);
		}
		if (aggr.startsWith("join(")) {
			return new AggregationAdapter(new Join(aggr));
		}
		if (aggr.startsWith("to_eas_id(")) {
			return new AggregationAdapter(new ToEasID(aggr, property));
		}
		if (aggr.equals("to_long_id")) {
			return new AggregationAdapter(new ToLongID());
		}
		if (aggr.equals("md5i64")) {
			return new AggregationAdapter(new ToMd5I64());
		}
		// Only these two exact spellings match; any other 'level(...)' text falls through to the
		// exception below.
		if (aggr.equals("level(+)") || aggr.equals("level(-)")) {
			return new AdjustLevel(aggr);
		}
		if (aggr.startsWith("default(")) {
			return new AggregationAdapter(new DefaultValue(aggr));
		}

		if (aggr.equals("encode")) {
			return new AggregationAdapter(new Encode());
		}
		if (aggr.equals("decode")) {
			return new AggregationAdapter(new Decode());
		}
		if (aggr.equals("zero_as_null")) {
			return new ZeroAsNull(property);
		}
		if (aggr.startsWith("split_to_list(")) {
			return new SplitToList(aggr);
		}
		// Reached by any expression no branch matched; the message comes from ResManager and is
		// formatted with the expression text.
		throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持 - %s", "AggregationFactory_1", "isc-iscb-platform-core", new Object[0]), aggr));
	}

	/**
	 * Delegates every call to impl; it exists so toString returns the source expression.
	 */
	private static class AggregationWrapper implements Aggregation {
		private String expr;
		private Aggregation impl;

		private AggregationWrapper(String expr, Aggregation impl) {
			this.expr = expr;
			this.impl = impl;
		}

		@Override
		public Object calc(Object value, Map<String, Object> src) {
			return impl.calc(value, src);
		}

		@Override
		public boolean acceptNull() {
			return impl.acceptNull();
		}

		@Override
		public RunAt runAt() {
			return impl.runAt();
		}

		public String toString() {
			return expr;
		}
	}

	private static class CompositeAggregation implements Aggregation {
		private Aggregation[] list;
		private RunAt run_at;

		public CompositeAggregation(Aggregation[] list) {
			this.list = list;
			this.run_at = calcRunAt(list);
		}

		/**
		 * Computed once at construction by OR-ing each step's RunAt value, then returned unchanged
		 * by runAt.
		 */
		private RunAt calcRunAt(Aggregation[] list) {
			int run_at = 0;
			for (Aggregation a : list) {
				run_at |= a.runAt().getValue();
			}
			return RunAt.valueOf(run_at);
		}

		@Override
		public RunAt runAt() {
			return run_at;
		}

		@Override
		public boolean acceptNull() {
			// True if at least one step accepts null, since a null input can then still reach that
			// step.
			for (Aggregation a : list) {
				if (a.acceptNull()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Object calc(Object value, Map<String, Object> src) {
			for (Aggregation a : list) {
				// A null value skips each step that rejects null and passes on unchanged; after a
				// step returns null, later steps run only if they accept null. E.g. with A
				// rejecting null then B accepting it, a null input skips A and goes into B.
				if (value != null || a.acceptNull()) {
					value = a.calc(value, src);
				}
			}
			return value;
		}

	}

	/**
	 * Adds null handling and per-group application over nested arrays around the wrapped
	 * aggregation.
	 */
	private static class AggregationAdapter implements Aggregation {
		private Aggregation a;

		public AggregationAdapter(Aggregation a) {
			this.a = a;
		}

		@Override
		public Object calc(Object value, Map<String, Object> src) {
			// Null input reaches the wrapped aggregation only when it accepts null; otherwise the
			// result is null.
			if (value == null) {
				if (acceptNull()) {
					return a.calc(null, src);
				}
				return null;
			}
			// nested arrays: apply the aggregation to each inner array separately
			if (value instanceof Object[]) {
				Object[] list = (Object[]) value;
				// Only the first element is checked. If it is an array, each element is handled by
				// a recursive call, so [[1,2],[3]] with sum yields an array holding the result for
				// [1,2] and the result for [3].
				if (list.length > 0 && list[0] instanceof Object[]) {
					Object[] result = new Object[list.length];
					for (int i = 0; i < list.length; i++) {
						result[i] = calc(list[i], src);
					}
					return result;
				}
			}
			return a.calc(value, src);
		}

		@Override
		public RunAt runAt() {
			return a.runAt();
		}

		@Override
		public boolean acceptNull() {
			return a.acceptNull();
		}
	}
}
