/*
 * Exports platform data objects into downloadable files and hands them to the browser through the
 * temporary file cache. For a direct export, ExportDynamicObject serializes the objects into
 * memory, the bytes are saved as a temp-file URL valid for 1800 seconds, a download permission is
 * registered for it, and the URL is opened in the view. The asynchronous zip export takes a
 * different route: it writes each object to its own local file and reports progress into a
 * PageCache under the keys "progress", "url", "text" and "errorstack". It then compresses the
 * files, uploads the zip and deletes every local file. File names are built from the entity
 * display name, selected object fields and a Hash.mur16 value of the global session id.
 */
package kd.isc.iscb.platform.core.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.http.client.utils.DateUtils;

public class ExportAndImportFormUtil {
	
	private static Log logger = LogFactory.getLog(ExportAndImportFormUtil.class);
	
	public static void export(IFormView view, DynamicObject[] dObjects) {
		export(view, dObjects, true);
	}

	/**
	 * Empty input only shows a 1500 ms tip and returns without throwing. Any failure during
	 * serialization, upload or permission registration is rethrown as IscBizException with the
	 * cause's message, so the success notification appears only after the URL was opened.
	 */
	public static void export(IFormView view, DynamicObject[] dObjects, boolean exportDependencies) {
		if (CollectionUtils.isEmpty(dObjects)) {
			view.showTipNotification(ResManager.loadKDString("没有找到要导出的数据。", "ExportAndImportFormUtil_0",
					"isc-iscb-platform-core"),
					1500);
			return;
		}
		String fileName = generateFileName(dObjects) + FileUtil.SUFFIX;
		try {
			try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				// Serializing into memory first means the complete file exists before it is saved
				// as a cache URL; exportDependencies is passed straight through to
				// ExportDynamicObject.
				ExportDynamicObject.export(output, dObjects, exportDependencies);
				byte[] bytes = output.toByteArray();
				try (InputStream input = new ByteArrayInputStream(bytes)) {
					String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, input, 1800);
					// A list view registers permission under its bill form id, any other view
					// under its own entity id; both use the app id from the view's show parameter.
					if (view instanceof ListView) {
						FileUtil.addDownloadPermission(((ListView)view).getBillFormId(), urls, view.getFormShowParameter().getServiceAppId());
					} else {
						FileUtil.addDownloadPermission(view.getEntityId(), urls, view.getFormShowParameter().getServiceAppId());
					}
					view.openUrl(urls);
				}
			}
		} catch (Exception e) {
			throw new IscBizException(String.format(ResManager.loadKDString("导出失败，原因：%s", "ExportAndImportFormUtil_18", "isc-iscb-platform-core"), e.getMessage()), e);
		}
		view.showSuccessNotification(ResManager.loadKDString("导出成功。", "ExportAndImportFormUtil_2", "isc-iscb-platform-core"));
	}

	@Deprecated
	public static void exportZip(IFormView view, DynamicObject[] dObjects) {
		throw new UnsupportedOperationException(
				ResManager.loadKDString("请调用异步导出接口asyncExportZip!", "ExportAndImportFormUtil_3", "isc-iscb-platform-core"));
	}

	/**
	 * Synchronized on the class, so zip exports and progress updates, which take the same lock,
	 * run one at a time. A null pageId turns off progress reporting. Each object gets its own temp
	 * file with a 1-based index suffix, which keeps file names apart when objects would otherwise
	 * produce the same name.
	 */
	public synchronized static void asyncExportZip(String pageId, DynamicObject[] objects) {
		String zipPath = FileUtil.USER_HOME + File.separator + "downloads" + File.separator + "temp";
		int total = objects.length;
		List<String> files = new ArrayList<>(total);
		PageCache pageCache = (pageId == null) ? null : new PageCache(pageId);
		for (int i = 0; i < total; i++) {
			DynamicObject dObj = objects[i];
			String tempFilePath = generateLocalPath(new DynamicObject[] { dObj }, i + 1);
			files.add(tempFilePath);
			try (OutputStream out = new FileOutputStream(tempFilePath)) {
				ExportDynamicObject.export(out, dObj);
				// hasNextAction=true caps progress at 99.99 even after the last object, leaving
				// 100 to be written by compressFiles once the URL is in the page cache.
				refreshProgress(pageCache, total, i, null, true);
			} catch (Exception e) {
				// On the first failure, every file written so far, including the current one, is
				// deleted and the error is recorded. The method then returns without zipping.
				FileUtil.delete(files);
				refreshProgress(pageCache, total, total - 1, e, true);
				logger.warn("导出" + dObj.getDataEntityType().getName() + "到" + tempFilePath + "出错!", e);
				return;
			}
		}
		try {
			// The zip name and the download permission both come from the first object's type.
			compressFiles(objects[0].getDynamicObjectType(), files, zipPath, pageCache);
		} catch (Exception e) {
			logger.warn(e);
			notifyError(pageCache, e);
		}
	}

	/**
	 * Failures are caught and reported through notifyError rather than thrown. The finally block
	 * closes the stream and deletes the source files and the zip, because the content now lives in
	 * the temp-file cache. Permission is registered under the fixed app id "iscb".
	 */
	private synchronized static void compressFiles(DynamicObjectType type, List<String> files,
			String zipPath, PageCache pageCache) throws IOException {
        FileInputStream in = null;
		String path = null;
		try {
			path = ZipUtils.compressFile(files, zipPath, generateZipFileName(type));
			in = new FileInputStream(path);
			// The cache entry is named after the last path segment of the zip path.
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(path.substring(path.lastIndexOf(File.separator)+1), in, 1800);
			FileUtil.addDownloadPermission(type.getName(), url, "iscb");
			if (pageCache != null) {
				pageCache.put("url", url);
				pageCache.put("progress", "100");
			}
		} catch (Exception e) {
			logger.warn(e);
			notifyError(pageCache, e);
		} finally {
			close(in);
			files.forEach( FileUtil::delete);
			FileUtil.delete(path);
		}
	}

	private static void close(InputStream in) throws IOException{
		if (in != null) {
			in.close();
		}
	}
	/**
	 * Removing "url" before writing the error keeps a download link from being offered, while
	 * setting "progress" to 100 marks the task as finished.
	 */
	private synchronized static void notifyError(PageCache pageCache, Throwable e) {
		if (pageCache != null) {
			pageCache.remove("url");
			pageCache.put("errorstack", StringUtil.toString(e));
			pageCache.put("text", ResManager.loadKDString("出现异常!", "ExportAndImportFormUtil_4",
					"isc-iscb-platform-core"));
			pageCache.put("progress", "100");
		}
	}

	public synchronized static void refreshProgress(PageCache pageCache, int total, int i,
			Throwable e) {
		refreshProgress(pageCache, total, i, e, false);
	}
	
	/**
	 * Progress is (i+1)/total as a percentage, clamped to 100 and formatted in the default locale
	 * with exactly two fraction digits. Example: with total 3, i 0 gives 33.33, and i 2 gives
	 * 100.00, or 99.99 when hasNextAction is true. A non-null error takes precedence and goes to
	 * notifyError.
	 */
	public synchronized static void refreshProgress(PageCache pageCache, int total, int i,
			Throwable e, boolean hasNextAction) {
		if (pageCache == null) {
			return;
		}
		if (e != null) {
			notifyError(pageCache, e);
			return;
		}
		float value = Math.min(100, (i + 1) * 100f / total);
		String progress = getNumberFormatter().format(value >= 100 && hasNextAction? 99.99 : value);
		pageCache.put("progress", progress);
	}

	private static NumberFormat getNumberFormatter() {
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		return numberFormat;
	}

	/**
	 * The display name is followed, with no separator, by a yyyyMMdd-HHmmss timestamp of the
	 * current time.
	 */
	private static String generateZipFileName(DynamicObjectType entityType) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
		String date = df.format(new Date());
		return entityType.getDisplayName().getLocaleValue() + date;
	}
	
	@Deprecated
	public static void openImportForm(IFormPlugin form, IFormView view, String entityName) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("isc_schema_upload");
		showParameter.setCustomParam("entityName", entityName);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.setCloseCallBack(new CloseCallBack(form, "importschema"));
		view.showForm(showParameter);
	}

	/**
	 * Several objects produce "display(entity)_hash"; a single object gets a name built from its
	 * own fields. The result then passes through removeIllegalChar, which strips whitespace and
	 * characters such as / : * ? < > | @ #.
	 */
	public static String generateFileName(DynamicObject[] dObjects) {
		if (CollectionUtils.isEmpty(dObjects)) {
			throw new IllegalArgumentException(
					ResManager.loadKDString("未选择对象，无法导出!", "ExportAndImportFormUtil_5", "isc-iscb-platform-core"));
		}
		String fileName = null;
		String displayName = dObjects[0].getDynamicObjectType().getDisplayName().getLocaleValue();
		String entityName = dObjects[0].getDynamicObjectType().getName().trim();
		
		String sessionId = Hash.mur16(RequestContext.get().getGlobalSessionId());
		if (dObjects.length > 1) {
			fileName = displayName + "(" + entityName + ")_" + sessionId;
		} else {
			fileName = generateSingleObjectFileName(dObjects[0], displayName, entityName, sessionId);
		}
		return FileUtil.removeIllegalChar(fileName);
	}

	/**
	 * General example: display name "D", name "A", number "N1" and hash "s" give "D_A（N1）_s". For
	 * isc_metadata_schema and isc_dataset_schema the id is inserted before the hash. When name or
	 * number is empty, the id replaces both. ASCII parentheses are finally replaced with
	 * full-width ones.
	 */
	private static String generateSingleObjectFileName(DynamicObject dObject, String displayName,
			String entityName, String sessionId) {
		String fileName;
		// For iscx_resource, the resource type's name is added to the display name in full-width
		// parentheses; the general naming branch still applies afterwards.
		if ("iscx_resource".equals(entityName)) {
			displayName = iscxResourceNameProcess(dObject, displayName);
		}
		if ("isc_apic_permission".equals(entityName)) {
			String type = dObject.getString("type");
			String apiNum = dObject.getString("api.number");
			String callerNum = dObject.getString("caller.number");
			fileName = displayName + '_' + type + '_' + apiNum + '_' + callerNum + '_' + sessionId;
		} else if ("isc_solution_keywords".equals(entityName)
				|| "isc_solution_source".equals(entityName)) {
			String name = dObject.getString("name");
			fileName = displayName + '_' + name + '_' + sessionId;
		} else {
			String id = dObject.getString("id");
			String number = dObject.getString("number");
			String name = dObject.getString("name");
			
			if (StringUtil.isEmpty(name) || StringUtil.isEmpty(number)) {
				fileName = displayName + '_' + id + '_' + sessionId;
			} else {
				if (isNeedDistinct(entityName)) {
					fileName = displayName + '_' + name + '(' + number + ")_" + id + '_' + sessionId;
				} else {
					fileName = displayName + '_' + name + '(' + number + ")_" + sessionId;
				}
			}
		}
		fileName = fileName.replace('(', '（');
		fileName = fileName.replace(')', '）');
		return fileName;
	}

	private static String iscxResourceNameProcess(DynamicObject dObject, String displayName) {
		String typeName = dObject.getString("type.name");
		displayName = displayName + "（" + typeName + "）";
		return displayName;
	}

	public static boolean isNeedDistinct(String entityName) {
		return "isc_metadata_schema".equals(entityName) || "isc_dataset_schema".equals(entityName);
	}

	public static String generateLocalPath(DynamicObject[] dObjects) {
		return generateLocalPath(dObjects, -1);
	}

	/**
	 * A positive index appends 95+index, so index 1 gives the suffix "96" and index 2 gives "97";
	 * -1 appends nothing. The path lies under user.home/downloads/temp with the .dts suffix.
	 */
	public static String generateLocalPath(DynamicObject[] dObjects, int index) {
		String fileName = generateFileName(dObjects);
		if (index > 0) {
			// 追加序号使各临时文件名不同
			fileName = fileName + (95+index);
		}
		return FileUtil.getLocalPath(fileName);
	}

	public static void download(IFormView view, String filePath) {
		String fileName = filePath.substring(filePath.lastIndexOf(File.separator)+1);
		download(view, filePath, fileName);
	}

	/**
	 * The local file is deleted in finally whether or not the upload succeeded, so a given path
	 * can only be downloaded once. Errors while closing the stream are only logged.
	 */
	public static void download(IFormView view, String filePath, String fileName) {
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 1800);
			view.openUrl(urls);
		} catch (IOException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("从%s地址下载文件失败！", "ExportAndImportFormUtil_19", "isc-iscb-platform-core"), filePath), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.warn(e);
				}
			}
			boolean deleted = FileUtil.delete(filePath);
			if (deleted) {
				logger.info("成功删除缓存文件" + filePath + ",当前时间：" + LocalDate.now());
			} else {
				logger.warn("未能删除缓存文件" + filePath + ",当前时间：" + LocalDate.now());
			}
		}
	}
	
	/**
	 * Follows the same in-memory-then-cache flow as export, but registers no download permission
	 * and shows the success message for 1000 ms.
	 */
	public static void exportPng(BufferedImage img, IFormView view, String fileName) {
		try {
			try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				ImageIO.write(img, "png", output);
				byte[] bytes = output.toByteArray();
				try (InputStream input = new ByteArrayInputStream(bytes)) {
					String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, input, 1800);
					view.openUrl(urls);
				}
			}
		} catch (Exception e) {
			throw new IscBizException(ResManager.loadKDString("导出失败!", "ExportAndImportFormUtil_8", "isc-iscb-platform-core"), e);
		}
		view.showSuccessNotification(ResManager.loadKDString("导出图片成功。", "ExportAndImportFormUtil_9", "isc-iscb-platform-core"), 1000);
	}
	
	/**
	 * Produces "<entity display name>-<name>-<yyyy-MM-dd>". A null entity name throws before any
	 * metadata lookup.
	 */
	public static String getDownloadFileName(DynamicObject api) {
		String type=api.getDataEntityType().getName();
		StringBuilder fileName=new StringBuilder();
		if(type==null){
			throw new IscBizException(ResManager.loadKDString("元数据名称为空，不支持文件下载", "ExportAndImportFormUtil_10", "isc-iscb-platform-core"));
		}
		fileName.append(getDescription(type)).append(api.getString("name")).append('-');
		fileName.append(DateUtils.formatDate(new Date(), "yyyy-MM-dd"));
		return fileName.toString();
	}

	public static String getDescription(String name) {
		// The trailing "-" separates the display name from the object name in getDownloadFileName.
		return EntityMetadataCache.getDataEntityType(name).getDisplayName().getLocaleValue()+"-";
	}
}
