/*
 * Background export task that the operation key routes to one of three outputs. "exportDts" writes
 * the selected records plus everything they reference into one newline-separated JSON file.
 * "exportZip" writes each selected record into its own zip entry. "exportSolutionResources" zips
 * one entry per solution entry. Each result is stored in the temporary file cache for 30 minutes,
 * and its url is reported back as custom data. Progress is sent through feedbackProgress, and a
 * stop request is checked before each item.
 */
package kd.isc.iscb.platform.core.dts.task;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.solution.resources.DeployResourceFromSolution;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.platform.core.util.IscExportUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class IscExportTask extends AbstractTask {
	private static Log logger = LogFactory.getLog(IscExportTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		feedbackProgress(0, ResManager.loadKDString("开始执行集成资源导出任务","IscExportTask_0", "isc-iscb-platform-core"), null);

		String operationKey = D.s(params.get("operationKey"));
		DynamicObject[] objects = loadDynamicObjects(operationKey, params);

		String url = exportByOperation(operationKey, params, objects);

		HashMap<String, Object> result = new HashMap<>();
		result.put("url", url);
		feedbackCustomdata(result);
	}

	//根据界面传来的单据，查询需要导出的单据
	private DynamicObject[] loadDynamicObjects(String operationKey, Map<String, Object> params) {
		// Solution export loads its own records from "entryIds", so it needs no preloaded objects.
		if ("exportSolutionResources".equals(operationKey)) {
			return null;
		}

		String entity = D.s(params.get("entity"));
		List<Object> pkIds = (List<Object>) params.get("pkIds");
		// Needs "entity" and a "pkIds" list in params; the records are loaded with that entity's
		// metadata.
		DynamicObject[] objects = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(entity));
		return objects;
	}

	//根据不同的界面按钮，组装不同的导出功能
	private String exportByOperation(String operationKey, Map<String, Object> params, DynamicObject[] objects) {
		String url;

		if ("exportDts".equals(operationKey)) {
			url = exportDts(objects);
		} else if ("exportZip".equals(operationKey)) {
			url = exportZip(objects);
		} else if ("exportSolutionResources".equals(operationKey)) {
			url = exportSolutionResources(params);
		} else {
			// Any other key fails before anything is written.
			throw new IscBizException(String.format(ResManager.loadKDString("不支持的导出操作：%s","IscExportTask_1", "isc-iscb-platform-core"), operationKey));
		}
		return url;
	}

	/**
	 * 导出dts文件
	 */
	private String exportDts(DynamicObject[] objects) {
		// The local temp file is deleted by download once it has been uploaded.
		String tempFilePath = FileUtil.getLocalPath(ExportAndImportFormUtil.generateFileName(objects));

		// try-with-resources flushes and closes the 512 KB buffered stream before download reads
		// the file, so the upload sees the complete content.
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFilePath), 512 * 1024)) {
			export(out, objects, true);
		} catch (IOException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("导出dts失败，原因：%s","IscExportTask_2", "isc-iscb-platform-core"), e.getMessage()), e);
		}

		String url = download(tempFilePath);
		return url;
	}

	/**
	 * Uploads the file under its base name (the text after the last separator) for 30 * 60 = 1800
	 * seconds. The finally block closes the stream and deletes the temp file whether or not the
	 * upload succeeded.
	 */
	private String download(String tempFilePath) {
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(tempFilePath), 512 * 1024);
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(tempFilePath.substring(tempFilePath.lastIndexOf(File.separator) + 1),
					in, 30 * 60);
			return url;
		} catch (Exception e) {
			throw new IscBizException(String.format(ResManager.loadKDString("导出dts失败，原因：%s","IscExportTask_2", "isc-iscb-platform-core"), e.getMessage()), e);
		} finally {
			close(in);
			FileUtil.delete(tempFilePath);
		}
	}

	private void close(BufferedInputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				logger.error("导出dts，关闭文件输入流失败，原因：", e);
			}
		}
	}

	/**
	 * 导出 exportDependencies==false ， 不导出依赖的单据
	 */
	public void export(OutputStream out, DynamicObject[] objects, boolean exportDependencies) throws IOException {
		List<DynamicObject> list;
		if (exportDependencies) {
			list = loadObjectsAndDependencies(objects);
		} else {
			list = Arrays.asList(objects);
		}

		int size = list.size();
		//dts文件最大限制是4M
		int writtenBytes = 0, maxBytesSize = 4 * 1024 * 1024;
		for (int i = 0; i < size; i++) {
			isStopByUser();
			int progress = 80 + 20 * (i + 1) / size;
			refreshExportDtsProgress(progress);

			DynamicObject o = list.get(i);
			Map<String, Object> map = ExportDynamicObject.object2map(o);
			map.put("$id", o.getPkValue());
			map.put("$entityname", o.getDataEntityType().getName());
			// True when the record was not among the originally selected objects, that is, when it
			// was pulled in as a dependency.
			map.put("$isref", !ExportDynamicObject.exists(o, objects));

			String s = Json.toString(map);
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			// The limit is 4 * 1024 * 1024 = 4194304 bytes of JSON; the newline bytes are not
			// counted. The check runs before writing, but lines already written stay in the output
			// when the exception is thrown.
			if (writtenBytes + bytes.length > maxBytesSize) {
				throw new IscBizException(String.format(ResManager.loadKDString("已超过单个文件导出的最大值4M，请减少导出资源数量或者替换成导出zip包","IscExportTask_4", "isc-iscb-platform-core")));
			}
			writtenBytes += bytes.length;
			out.write(bytes);
			out.write('\n');
		}
	}

	/**
	 * 多个资源，打包成zip
	 */
	public String exportZip(DynamicObject[] objects) {

		// The whole zip is built in memory.
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {

			// The zip stream must be closed before toByteArray so that its trailing directory is
			// included in the bytes.
			try (ZipOutputStream zipOutputStream = new ZipOutputStream(out)) {
				writeZipContent(objects, zipOutputStream);
			}

			try (InputStream input = new ByteArrayInputStream(out.toByteArray())) {
				// objects[0] means at least one record is required; the name comes from that
				// record's entity display name.
				String zipFileName = generateZipFileName(objects[0].getDynamicObjectType());
				return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipFileName + ".zip", input, 30 * 60);
			}
		} catch (IOException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("导出zip包失败，原因：%s","IscExportTask_5", "isc-iscb-platform-core"), e.getMessage()), e);
		}
	}

	private void writeZipContent(DynamicObject[] objects, ZipOutputStream zipOutputStream) throws IOException {
		int total = objects.length;
		for (int i = 0; i < total; i++) {
			isStopByUser();

			refreshProgress(i, total);
			DynamicObject dObj = objects[i];

			// Entry names are numbered from 1 by position.
			String dtsFileName = IscExportUtil.generateDtsName(new DynamicObject[]{dObj}, i + 1) + ".dts";
			zipOutputStream.putNextEntry(new ZipEntry(dtsFileName));
			// Each entry holds only its own record; unlike exportDts, dependencies are not added.
			ExportDynamicObject.export(zipOutputStream, dObj);
			zipOutputStream.closeEntry();
		}
	}

	private void refreshExportDtsProgress(int progress) {
		String desc = String.format(ResManager.loadKDString("正在解析依赖资源并导出","IscExportTask_8", "isc-iscb-platform-core"));
		feedbackProgress(progress, desc, null);
	}

	private void refreshProgress(int i, int total) {
		// Uses the index before the item is processed. With total 4 it reports 0, 25, 50 and 75,
		// labelled 1/4 to 4/4. A total of zero never calls this method, because the loop does not
		// run.
		int progress = (100 * i) / total;
		String desc = String.format(ResManager.loadKDString("正在处理第 %1$s / %2$s 个资源","IscExportTask_3", "isc-iscb-platform-core"), i + 1, total);
		feedbackProgress(progress, desc, null);
	}

	//查找所有需要导出的单据（包括在当前单据找不到引用的单据）
	public List<DynamicObject> loadObjectsAndDependencies(DynamicObject[] objects) {
		// Each selected record and the records it reaches are added to a single graph, so shared
		// dependencies appear once.
		Graph<DynamicObject> g = new Graph<>();

		int len = objects.length;
		for (int i = 0; i < len; i++) {
			isStopByUser();
			// With 2 records this reports 40, then 80; the rest of the range belongs to export.
			int progress = (80 * (i + 1)) / len;
			refreshExportDtsProgress(progress);
			DynamicObject o = objects[i];
			ExportDynamicObject.append(g, o);
		}

		//拓扑排序，节点数不一致说明存在循环引用
		List<DynamicObject> list = g.topSort();
		if (list.size() != g.getNodeCount()) {
			// Lists the records involved in the cycle so the error message can name them.
			Map<String, List<String>> bills = ExportDynamicObject.getCrossRefs(g, list);
			throw new IscBizException(String.format(ResManager.loadKDString("单据之间存在循环引用关系，不能导出！涉及的单据有：%s","IscExportTask_7", "isc-iscb-platform-core"), bills));
		}
		return list;
	}

	/**
	 * 导出方案资源，导出被关联的資源
	 */
	public String exportSolutionResources(Map<String, Object> params) {
		String solutionNumber = D.s(params.get("solutionNumber"));
		List<Object> entryIds = (List<Object>) params.get("entryIds");

		DeployResourceFromSolution deploys = new DeployResourceFromSolution(solutionNumber);
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {

			try (ZipOutputStream zipOutputStream = new ZipOutputStream(out)) {
				writeResourcesContent(entryIds, deploys, zipOutputStream);
			}

			try (InputStream input = new ByteArrayInputStream(out.toByteArray())) {
				String zipFileName = generateZipFileName(params);
				return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipFileName + ".zip", input, 30 * 60);
			}
		} catch (IOException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("下载主资源失败，原因：%s","IscExportTask_6", "isc-iscb-platform-core"), e.getMessage()), e);
		}
	}

	/**
	 * For each entry, the main resource and its loaded dependencies are written together into one
	 * dts entry named after the main resource.
	 */
	private void writeResourcesContent(List<Object> entryIds, DeployResourceFromSolution deploys, ZipOutputStream zipOutputStream) throws IOException {
		int total = entryIds.size();

		for (int i = 0; i < entryIds.size(); i++) {
			isStopByUser();

			refreshProgress(i, total);

			long entryId = D.l(entryIds.get(i));
			// Dependencies are loaded before the main record for each entry id.
			List<DynamicObject> refEntry = deploys.loadDependencies(entryId);
			DynamicObject mainEntry = deploys.loadMain(entryId);

			String dtsFileName = IscExportUtil.generateFileName(mainEntry) + ".dts";
			ZipEntry zipEntry = new ZipEntry(dtsFileName);

			zipOutputStream.putNextEntry(zipEntry);
			IscExportUtil.writeContent(zipOutputStream, refEntry, mainEntry);
		}
	}

	/**
	 * Called before each item, so a stop request takes effect between records.
	 */
	private void isStopByUser() {
		if (isStop()) {
			stop();
		}
	}

	private String generateZipFileName(DynamicObjectType entityType) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
		String date = df.format(new Date());
		// The yyyyMMdd-HHmmss timestamp is appended directly to the localized display name, with
		// no separator.
		return entityType.getDisplayName().getLocaleValue() + date;
	}

	private String generateZipFileName(Map<String, Object> params) {
		String entity = D.s(params.get("entity"));
		String entityName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString();

		String solutionName = D.s(params.get("solutionName"));
		String solutionNumber = D.s(params.get("solutionNumber"));
		// A mur16 hash of the global session id goes at the end of the file name.
		String sessionId = Hash.mur16(RequestContext.get().getGlobalSessionId());

		String version = D.s(params.get("version"));
		String fileName = entityName + '_' + solutionName + '(' + solutionNumber + ")_" + version + '_' + sessionId;
		// ASCII parentheses, including any in the solution name, become full-width ones; for
		// example "(S1)" becomes "（S1）".
		fileName = fileName.replace('(', '（');
		fileName = fileName.replace(')', '）');
		return fileName;
	}
}
