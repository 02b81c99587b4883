/*
 * Compares each source row with its target record. init opens the source reader over the scheme's
 * required source fields and records the total. execute streams the source rows, and compare
 * translates each row to the expected target, queries the target by the judge fields, and records
 * the row on the shared Counter as missing, different or matching. An error while comparing a row
 * is counted, logged and rethrown, which ends execute. dispose closes the source reader, and
 * subclasses change only isSame.
 */
package kd.isc.iscb.platform.core.datacomp.strategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.datacomp.DataCompInput;
import kd.isc.iscb.platform.core.datacomp.DataCompRunner;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.platform.core.datacomp.util.CompUtil;
import kd.isc.iscb.platform.core.datacomp.util.ResultType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 一致性对比：按候选键逐行查找目标单，比较集成方案映射的各个目标字段的值是否与源单转换结果一致
 */
public class CheckConsistencyStrategy implements CompStrategy {
	protected DataCompInput input;
	private ObjectReader<Map<String, Object>> srcReader;
	private List<String> judgeFields;
	private List<String> tarFields;

	@Override
	public void init(DataCompInput input) {
		this.input = input;
		DataCompParam param = input.getParam();
		this.judgeFields = param.getJudgeFields();
		// tarFields starts with the judge fields, so they are always translated and queried, and
		// then adds the main target fields without duplicates. For example, judge [number] and
		// targets [number, name] give [number, name].
		this.tarFields = new ArrayList<String>(judgeFields);
		Collection<String> fields = param.getDataCopyParam().getTargetFields("");
		if (fields != null) {
			for (String field : fields) {
				if (!tarFields.contains(field)) {
					tarFields.add(field);
				}
			}
		}
		List<String> srcFields = new ArrayList<String>(param.getDataCopyParam().getSourceRequires().keySet());
		this.srcReader = input.getSrcReader(param.prepareFilter(), srcFields);
		// Must follow opening srcReader, because the total comes from that reader.
		getCounter().setTotal_count(srcReader.getTotalCount());
	}

	@Override
	public void execute(DataCompRunner runner) {
		for (Map<String, Object> src = input.readSource(srcReader); src != null; src = input.readSource(srcReader)) {
			// Checked once per row, so a cancel takes effect between rows.
			runner.checkCancelSignal();
			// Ignored rows are skipped without touching any counter.
			if (!CompUtil.isIgnored(src)) {
				compare(src);
			}
		}
	}

	private void compare(Map<String, Object> src) {
		Map<String, Object> expTar = null;
		ObjectReader<Map<String, Object>> tarReader = null;
		try {
			expTar = input.getMapping().translateByAppointedField(src, tarFields);
			// Builds one condition per judge field from the expected target, and only the first
			// record the reader returns is compared.
			tarReader = input.getTarReader(CompUtil.assignTarCandidateKey(expTar, judgeFields), tarFields);
			Map<String, Object> tar = input.readTarget(tarReader);
			if (tar == null) {
				getCounter().incNotExistCount(1);
				CompUtil.saveCompLog(input, src, null, expTar, ResultType.exist, null);
			} else {
				if (!isSame(src, tar, expTar)) {
					getCounter().incNotSameCount(1);
					CompUtil.saveCompLog(input, src, tar, expTar, ResultType.consistency, null);
				}
				// Reached for both same and different rows, so a differing row adds one to both
				// notSame and success. Only missing rows and failures are left out of success.
				getCounter().incSuccessCount(1);
			}
		} catch (Throwable e) {
			getCounter().incFailedCount(1);
			// expTar is still null here if the translation itself threw.
			CompUtil.saveCompLog(input, src, null, expTar, ResultType.consistency, e);
			throw D.e(e);
		} finally {
			// Closed for every row, whether compare returns normally or throws.
			DbUtil.close(tarReader);
		}
	}

	/**
	 * 目标单是否与源单一致
	 *
	 * @param src 源单
	 * @param tar 目标单
	 * @param expTar 源单按集成方案转换后的期望目标数据
	 */
	protected boolean isSame(Map<String, Object> src, Map<String, Object> tar, Map<String, Object> expTar) {
		// Only fields present as keys in expTar are compared. A key with a null value still
		// requires the target value to be null under valueEquals.
		for (String field : tarFields) {
			if (expTar.containsKey(field) && !valueEquals(expTar.get(field), tar.get(field))) {
				return false;
			}
		}
		return true;
	}

	private static boolean valueEquals(Object a, Object b) {
		String s1 = D.s(a);
		String s2 = D.s(b);
		// A null on either side matches only when both sides are null.
		if (s1 == null || s2 == null) {
			return s1 == s2;
		}
		// Dates compare by epoch milliseconds, regardless of their string forms.
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).getTime() == ((Date) b).getTime();
		}
		// If either side is a Number, both strings are parsed as BigDecimal and compared by value,
		// so "1.0" and "1.00" match. Text that does not parse counts as different.
		if (a instanceof Number || b instanceof Number) {
			try {
				return new BigDecimal(s1).compareTo(new BigDecimal(s2)) == 0;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		// All other values must have exactly equal strings.
		return s1.equals(s2);
	}

	/**
	 * The counter is read from the comparison parameters on each call, so every counter update and
	 * the total go to the same object.
	 */
	protected Counter getCounter() {
		return input.getParam().getCounter();
	}

	@Override
	public void dispose() {
		DbUtil.close(srcReader);
	}
}
