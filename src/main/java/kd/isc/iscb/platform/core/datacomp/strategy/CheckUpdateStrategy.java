/*
 * Checks whether target rows are up to date compared with the source. Each source row is mapped
 * onto the update fields, its target row is found by the judge fields, and a compiled boolean
 * expression is run with both rows. A false result is logged and counted as not updated; a row
 * with no target is counted as not existing. With exactly one judge field, rows are buffered and
 * compared 500 at a time; with several fields, each row is queried alone. init must run first
 * because it compiles the expression and loads the field lists that every later method uses.
 */
package kd.isc.iscb.platform.core.datacomp.strategy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;

public class CheckUpdateStrategy implements CompStrategy {
	private ObjectReader<Map<String, Object>> srcReader = null;
	private DataCompInput input;
	private static final int BATCH_SIZE = 500; 

	/**
	 * script is compiled once in init. tarList serves both as the mapping's target fields and as
	 * the columns read from the target. tarCandidateKey holds the judge fields, and batch mode
	 * uses only its first entry.
	 */
	private Script script;
	private List<String> tarList;
	private List<String> tarCandidateKey;
	@Override
	public void init(DataCompInput input) {
		this.input = input;
		this.tarList = input.getParam().getTarFieldsForUpdate();
		this.srcReader = input.getSrcReader(input.getParam().prepareFilter(),
				input.getParam().getSrcFieldsForUpdate());
		getCounter().setTotal_count(this.srcReader.getTotalCount());
		// An expression that fails to compile fails here in init, before any row is read.
		script = Script.compile(input.getParam().getTsExpress());
		tarCandidateKey = input.getParam().getJudgeFields();
	}

	/**
	 * 获取计数器对象
	 */
	private Counter getCounter() {
		return this.input.getParam().getCounter();
	}

	/**
	 * 比对更新
	 */
	@Override
	public void execute(DataCompRunner runner) {
		List<Pair<Map<String, Object>, Map<String, Object>>> buffer = new LinkedList<Pair<Map<String, Object>, Map<String, Object>>>();
		// With zero judge fields, doComp neither buffers nor queries, so every row is skipped.
		int size = tarCandidateKey.size();
		Map<String, Object> src = readSource();
		while (src != null) {
			try {
				runner.checkCancelSignal();
				if (!CompUtil.isIgnored(src)) {// 不被忽略的都是有效的
					doComp(buffer, size, src);
				}
			} catch (Throwable e) {
				// The failing row is logged and rethrown, which stops the whole run.
				CompUtil.saveCompLog(input, src, null, null, ResultType.update, e);
				throw D.e(e);
			}
			src = readSource();

		}
		// Flushes the final partial batch left after the source is exhausted.
		if (!buffer.isEmpty()) {
			batchDataComp(buffer);
		}

	}

	private Map<String, Object> doComp(List<Pair<Map<String, Object>, Map<String, Object>>> buffer, int size,
			Map<String, Object> src) {
		Map<String, Object> tmpTar = input.getMapping().translateByAppointedField(src, tarList);
		if (size == 1) {
			buffer.add(new Pair<Map<String, Object>, Map<String, Object>>(src, tmpTar));
			// The buffer is flushed at exactly 500; on success compData's it.remove leaves it
			// empty, so the equality check triggers again for each batch.
			if (buffer.size() == BATCH_SIZE) { // 500
				batchDataComp(buffer);
			}
		} else if (size > 1) {
			singleDataComp(src, tmpTar);
		}
		return tmpTar;
	}
	/**
	 * 单行比对更新，一般出现在候选键是多个字段组合的情况下
	 */
	private void singleDataComp(Map<String, Object> src, Map<String, Object> tmpTar) {
		ObjectReader<Map<String, Object>> tarReader = null;
		int count = 0;
		
		try {
			List<Map<String, Object>> filter = CompUtil.assignTarCandidateKey(tmpTar, tarCandidateKey);

			tarReader = input.getTarReader(filter, tarList);
			
			count = tarReader.getTotalCount();
			// Only the first matching target row is compared, while the success count grows by
			// every matching row.
			if (count < 1) {// 目标单不存在这一行，记录为不存在的情况
				getCounter().incNotExistCount(1);
				// Logged as an existence result, the same way CheckExistStrategy logs a missing
				// row.
				CompUtil.saveCompLog(input, src, null, tmpTar, ResultType.exist, null);
			} else {
				Map<String, Object> target = input.readTarget(tarReader);
				compUpdate(src, target, tmpTar);
			}
			getCounter().incSuccessCount(count);
		} catch (Throwable e) {
			getCounter().incFailedCount(count);
			CompUtil.saveCompLog(input, src,  null,  tmpTar, ResultType.update, e);
			throw D.e(e);
		} finally {
			DbUtil.close(tarReader);
		}
	}

	private void compUpdate(Map<String, Object> src, Map<String, Object> target, Map<String, Object> expTar) {
		Pair<String, String> srcTsField = input.getParam().getSrcTsField();

		// The type is matched by substring, so any type name containing "date" triggers the
		// conversion. D.t replaces the timestamp value in place inside the source map.
		if (getTsType(srcTsField).contains("date")) {// 如果是日期类型就转换成日期类型
			String tsFiled = getTsFiled(srcTsField);
			Object o = src.get(tsFiled);
			src.put(tsFiled, D.t(o));
		}
		Pair<String, String> tarTsField = input.getParam().getTarTsField();
		// The same in-place conversion is applied to the target row's timestamp field.
		if (getTsType(tarTsField).contains("date")) {// 如果目标更新字段是时间类型都转换
			String tsFiled = getTsFiled(tarTsField);
			Object o = target.get(tsFiled);
			target.put(tsFiled, D.t(o));
		}

		// The expression sees the two rows under the names "src" and "tar".
		Map<String, Object> ctx = new LinkedHashMap<>(3);
		ctx.put("src", src);
		ctx.put("tar", target);
		Object eval;
		try {
			eval = script.eval(ctx);
			// Only true means the row needs no action. false is logged as not updated. Any
			// non-Boolean result throws, and the catch below wraps it, like every other evaluation
			// error, together with the expression text and the context data.
			if (eval instanceof Boolean) {
				boolean isUpdate = D.x(eval);
				if (!isUpdate) {// 返回结果确实不需要更新，记录下
					CompUtil.saveCompLog(input, src, target, expTar, ResultType.update, null);
					getCounter().incNotUpdateCount(1);
				}
			} else {
				throw new UnsupportedOperationException(
						ResManager.loadKDString("\u4e0d\u652f\u6301\u7684\u8868\u8fbe\u5f0f", "CheckUpdateStrategy_0", "isc-iscb-platform-core", new Object[] {}));
			}
		} catch (Exception e) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("\u8868\u8fbe\u5f0f\u6267\u884c\u8fc7\u7a0b\u53d1\u751f\u9519\u8bef,\u8868\u8fbe\u5f0f\u4e3a\uff1a%s",
							"CheckUpdateStrategy_6",  "isc-iscb-platform-core", new Object[] {}),
							input.getParam().getTsExpress())
							+ "\n" + String.format(
									ResManager.loadKDString("\u6570\u636e\u4e3a\uff1a%s",
											"CheckUpdateStrategy_7",  "isc-iscb-platform-core", new Object[] {}),
									ctx),
					e);
		}
	}

	private String getTsFiled(Pair<String, String> tarTsField) {
		return tarTsField.getA();
	}

	private String getTsType(Pair<String, String> srcTsField) {
		return srcTsField.getB();
	}

	private void batchDataComp(List<Pair<Map<String, Object>, Map<String, Object>>> buffer) {
		ObjectReader<Map<String, Object>> tarReader = null;
		int count = 0;

		try {
			String tarCandidateKey1 = tarCandidateKey.get(0);
			List<Map<String, Object>> filterMap = CompUtil.batchFilter(buffer, tarCandidateKey.get(0));// 组建查询体
			
			tarReader = input.getTarReader(filterMap, tarList);
			
			// Unlike the existence check, the target rows are always read, because every matched
			// pair must be evaluated by the expression.
			count = tarReader.getTotalCount();
			// 以源单为基准
			compData(buffer, tarReader, tarCandidateKey1);
			getCounter().incSuccessCount(count);
		} catch (Throwable e) {
			getCounter().incFailedCount(count);
			CompUtil.saveCompLogs(input, buffer, null, ResultType.update, e);
			throw D.e(e);
		} finally {
			DbUtil.close(tarReader);
		}
	}
	/**
	 * 这里和checkExist一样，也是以源单为基准。
	 * 查出目标单，然后以源单为基准去排查目标单上是否存在不在源单里面的数据
	 */
	private void compData(List<Pair<Map<String, Object>, Map<String, Object>>> buffer, ObjectReader<Map<String, Object>> tarReader,
			String tarCandidateKey) {
		// Keys here are the raw values, not D.s strings, so source and target keys match only when
		// equals holds; for example, Long 5 does not match Integer 5.
		Map<Object, Map<String, Object>> srcMap = new HashMap<>(buffer.size());//将源单的数据以map形式放到这里
		Map<Object, Map<String, Object>> expMap = new HashMap<>(buffer.size());//处理过的数据放到这里
		Iterator<Pair<Map<String, Object>, Map<String, Object>>> it = buffer.iterator();

		while (it.hasNext()) {
			Pair<Map<String, Object>, Map<String, Object>> pair = it.next();
			Map<String, Object> src = pair.getA();
			Map<String, Object> tmpTar = pair.getB();

			Object e = tmpTar.get(tarCandidateKey);

			// On a duplicate key the first source row is kept; the later one is logged without a
			// stack trace and counted as a duplicate.
			if (srcMap.containsKey(e)) {
				IscBizException err = new IscBizException(String.format(
						ResManager.loadKDString("\u5019\u9009\u952e\uff08%s\uff09\u5728\u6e90\u5355\u4e2d\u53ef\u80fd\u5b58\u5728\u91cd\u590d\u6570\u636e\u884c\u3002",
								"CheckUpdateStrategy_8", "isc-iscb-platform-core", new Object[] {}), e));
				err.setStackTrace(new StackTraceElement[0]); //不需要堆栈，节省日志空间
				CompUtil.saveCompLog(input, src, null,null,  null, err);
				getCounter().incDuplicateCount(1);
			} else {
				srcMap.put(e, src);
				expMap.put(e, tmpTar);
			}
			// Removing each entry leaves the buffer empty for the next batch.
			it.remove();
		}

		Map<String, Object> tar = input.readTarget(tarReader);
		while (tar != null) {
			Object key = tar.get(tarCandidateKey);
			// A target key not found in srcMap is either absent from this batch or was already
			// taken by an earlier target row with the same key. Such a row is logged with only the
			// target data and is not counted.
			Map<String, Object> tempSrc = srcMap.remove(key);
			Map<String, Object> expectMap = expMap.remove(key);
			if (null != tempSrc) {
				compUpdate(tempSrc, tar, expectMap);
			} else {
				
				IscBizException err = new IscBizException(String.format(//目标单存在源单中没有的行
						ResManager.loadKDString("\u5019\u9009\u952e\uff08%s\uff09\u5728\u76ee\u6807\u5355\u4e2d\u53ef\u80fd\u5b58\u5728\u91cd\u590d\u6570\u636e\u884c\u3002",
								"CheckUpdateStrategy_9", "isc-iscb-platform-core", new Object[] {}), key));
				err.setStackTrace(new StackTraceElement[0]); //不需要堆栈，节省日志空间
				CompUtil.saveCompLog(input, null, tar,null, null, err);
			}

			tar = input.readTarget(tarReader);
		}

		// Source rows still unmatched after reading all target rows are logged as existence
		// results and added to the not-exist count.
		if (!srcMap.isEmpty()) {
			// 目标单中找不到对应的数据，记录为不存在
			CompUtil.saveCompLogs(input, srcMap, expMap, ResultType.exist, null);

			getCounter().incNotExistCount(srcMap.size());
		}
	}

	private Map<String, Object> readSource() {
		return this.input.readSource(this.srcReader);
	}

	/**
	 * 清理资源
	 */
	@Override
	public void dispose() {
		DbUtil.close(this.srcReader);
	}
}
