/*
 * Checks that every source row has a matching target row. init opens a source reader that fetches
 * only the judge fields and records the total row count. execute translates each row through the
 * mapping and looks up the target by those judge fields. With exactly one judge field, rows are
 * buffered and looked up 500 at a time with a single filter; with several fields, each row is
 * queried on its own. Rows with no target match are logged and added to the shared counter's
 * not-exist count, and dispose closes the source reader.
 */
package kd.isc.iscb.platform.core.datacomp.strategy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.datacomp.DataCompInput;
import kd.isc.iscb.platform.core.datacomp.DataCompRunner;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.util.CompUtil;
import kd.isc.iscb.platform.core.datacomp.util.ResultType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public class CheckExistStrategy implements CompStrategy {
	private ObjectReader<Map<String, Object>> srcReader = null;
	private DataCompInput input;
	private static final int BATCH_SIZE = 500;

	@Override
	public void init(DataCompInput input) {
		this.input = input;
		// The source reader is filtered by the prepared filter and reads only the judge fields,
		// and its total count sets the counter's total.
		this.srcReader = input.getSrcReader(input.getParam().prepareFilter(), input.getParam().getSourceJudgeFields());
		getCounter().setTotal_count(this.srcReader.getTotalCount());
	}

	@Override
	public void execute(DataCompRunner runner) {
		List<Pair<Map<String, Object>, Map<String, Object>>> buffer = new LinkedList<Pair<Map<String, Object>, Map<String, Object>>>();
		List<String> tarCandidateKey = input.getParam().getJudgeFields();
		// The number of judge fields picks the path in executeComp; with zero fields a row matches
		// neither branch and is skipped.
		int size = tarCandidateKey.size();
		Map<String, Object> src = readSource();
		while (src != null) {
			try {
				runner.checkCancelSignal();
				executeComp(buffer, tarCandidateKey, size, src);
			} catch (Throwable e) {
				// A failing row is logged with its source data and rethrown, which ends the whole
				// run.
				CompUtil.saveCompLog(input, src, null, null, ResultType.exist, e);
				throw D.e(e);
			}
			src = readSource();

		}

		// Flushes the last partial batch: for 1234 rows, two full batches of 500 are flushed
		// inside the loop and the remaining 234 are flushed here.
		if (!buffer.isEmpty()) {
			batchDataComp(buffer, tarCandidateKey);
		}
	}

	private void executeComp(List<Pair<Map<String, Object>, Map<String, Object>>> buffer, List<String> tarCandidateKey,
			int size, Map<String, Object> src) throws TaskCancelException {
		// Ignored rows are neither translated nor counted.
		if (CompUtil.isIgnored(src)) {
			return;
		}
		
		Map<String, Object> tmpTar = input.getMapping().translateJudgeFieldsOnly(src);
		if (size == 1) {
			buffer.add(new Pair<Map<String, Object>, Map<String, Object>>(src, tmpTar));
			// The exact equality works because batchDataComp always leaves the buffer empty on
			// success, either by clear or by compData removing each entry.
			if (buffer.size() == BATCH_SIZE) { // 500
				batchDataComp(buffer, tarCandidateKey);
			}
		} else if (size > 1) {
			singleDataComp(src, tmpTar, tarCandidateKey);
		}
	}

	private void singleDataComp(Map<String, Object> src, Map<String, Object> tmpTar, List<String> tarCandidateKey) {
		ObjectReader<Map<String, Object>> tarReader = null;
		int count = 0;
		try {
			List<Map<String, Object>> filter = CompUtil.assignTarCandidateKey(tmpTar, tarCandidateKey);

			tarReader = input.getTarReader(filter, tarCandidateKey);
			count = tarReader.getTotalCount();
			// No target rows means the source row is missing; the success count then grows by
			// zero.
			if (count < 1) {
				getCounter().incNotExistCount(1);
				CompUtil.saveCompLog(input, src, null, tmpTar, ResultType.exist, null);
			}
			getCounter().incSuccessCount(count);
		} catch (Throwable e) {
			// count is still 0 if the failure came before getTotalCount.
			getCounter().incFailedCount(count);
			CompUtil.saveCompLog(input, src, null, tmpTar, ResultType.exist, e);

			throw D.e(e);
		} finally {
			DbUtil.close(tarReader);
		}
	}

	private void batchDataComp(List<Pair<Map<String, Object>, Map<String, Object>>> buffer,
			List<String> tarCandidateKey) {
		ObjectReader<Map<String, Object>> tarReader = null;
		int count = 0;

		try {
			String tarCandidateKey1 = tarCandidateKey.get(0);
			List<Map<String, Object>> filterMap = CompUtil.batchFilter(buffer, tarCandidateKey1);
			
			tarReader = input.getTarReader(filterMap, tarCandidateKey);
			count = tarReader.getTotalCount();
			// When the target count equals the batch size, every row is taken as existing and the
			// target rows are not read; otherwise compData matches the rows key by key.
			if (count != buffer.size()) {
				compData(buffer, tarReader, tarCandidateKey1);
			} else {
				buffer.clear();
			}
			getCounter().incSuccessCount(count);
		} catch (Throwable e) {
			getCounter().incFailedCount(count);
			CompUtil.saveCompLogs(input, buffer, null, ResultType.exist, e);

			throw D.e(e);
		} finally {
			DbUtil.close(tarReader);
		}
	}

	private void compData(List<Pair<Map<String, Object>, Map<String, Object>>> buffer,
			ObjectReader<Map<String, Object>> tarReader, String tarCandidateKey) {
		Iterator<Pair<Map<String, Object>, Map<String, Object>>> it = buffer.iterator();

		// Both maps, and the target lookup below, key on D.s(key), so source and target keys are
		// compared through the same conversion.
		Map<Object, Map<String, Object>> srcMap = new HashMap<>(buffer.size());
		Map<Object, Map<String, Object>> expMap = new HashMap<>(buffer.size());

		while (it.hasNext()) {
			Pair<Map<String, Object>, Map<String, Object>> pair = it.next();
			Map<String, Object> tmpTar = pair.getB();
			Object key = tmpTar.get(tarCandidateKey);
			// On a duplicate key the first row is kept; the later row is logged without a stack
			// trace and counted as a duplicate.
			if (srcMap.containsKey(D.s(key))) {
				// 源单候选键值存在重复
				IscBizException err = new IscBizException(
						String.format(ResManager.loadKDString("\u5019\u9009\u952e\uff08%s\uff09\u5728\u6e90\u5355\u4e2d\u53ef\u80fd\u5b58\u5728\u91cd\u590d\u6570\u636e\u884c\u3002", "CheckExistStrategy_5", "isc-iscb-platform-core", new Object[0]), key));
				err.setStackTrace(new StackTraceElement[0]);// 不需要堆栈，节省日志空间
				CompUtil.saveCompLog(input, pair.getA(), null, null, null, err);
				// 记录重复计数
				getCounter().incDuplicateCount(1);
			} else {
				// An unsupported key type throws, failing the whole batch through batchDataComp's
				// catch. For example, BigDecimal 10 (scale 0) is accepted but 10.0 (scale 1) is
				// not.
				if (isSupportedKeyType(key)) {
					srcMap.put(D.s(key), pair.getA());
					expMap.put(D.s(key), tmpTar);
				} else {
					// 抛出不支持当前候选键类型的错误
					throw new IscBizException(String.format(
							ResManager.loadKDString("\u6e90\u5355\u7684\u5019\u9009\u952e\uff08%1$s\uff09\u7684\u6570\u636e\u7c7b\u578b(%2$s)\u5728\u6570\u636e\u5bf9\u6bd4\u4e2d\u4e0d\u652f\u6301\u3002", "CheckExistStrategy_6", "isc-iscb-platform-core", new Object[0]), key,
							key.getClass().getName()));
				}
			}
			// Removing each entry empties the buffer for the next batch.
			it.remove();
		}

		Map<String, Object> tar = input.readTarget(tarReader); 
		// Each target row removes its key, so the keys left over have no target match.
		while (tar != null) {
			Object key = tar.get(tarCandidateKey);
			srcMap.remove(D.s(key));
			expMap.remove(D.s(key));
			tar = input.readTarget(tarReader);
		}
		if (!srcMap.isEmpty()) {
			// 不存在,保存日志
			CompUtil.saveCompLogs(input, srcMap, expMap, ResultType.exist, null);
			getCounter().incNotExistCount(srcMap.size()); // 记录不存在计数
		}
	}

	/**
	 * Accepts strings and integral numbers only; null matches no instanceof check and returns
	 * false.
	 */
	private boolean isSupportedKeyType(Object key) {
		if (key instanceof String) {
			return true;
		}
		if (key instanceof Long) {
			return true;
		}
		if (key instanceof BigInteger) {
			return true;
		}
		if (key instanceof Integer) {
			return true;
		}
		if (key instanceof Short) {
			return true;
		}
		if (key instanceof Byte) {
			return true;
		}
		if (key instanceof BigDecimal) {
			BigDecimal bigDecimal = (BigDecimal) key;

			if (bigDecimal.scale() == 0) {
				return true;
			}
		}
		return false;
	}

	private Counter getCounter() {
		return input.getParam().getCounter();
	}

	private Map<String, Object> readSource() {
		return input.readSource(srcReader);
	}

	@Override
	public void dispose() {
		DbUtil.close(this.srcReader);
	}

}
