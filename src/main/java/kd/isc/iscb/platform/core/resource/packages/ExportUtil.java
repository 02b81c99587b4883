/*
 * Packs a resource-package export record into a downloadable zip. export loads the export record
 * and writes each main resource's stored export text to its own local temp file. It then
 * serializes the package record itself to DTS text and writes that to one more temp file. download
 * zips the whole list, puts the zip in the temp file cache and opens its URL in the view, then
 * deletes every local file. Only after that does export stamp the byte count, time and modifier on
 * the record and save it.
 */
package kd.isc.iscb.platform.core.resource.packages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.platform.core.util.ZipUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class ExportUtil {
    private static Log logger = LogFactory.getLog(ExportUtil.class);


    /**
     * 将动态对象转化为dts字符串
     *
     * @param object
     *            资源动态对象
     * @return 集成资源对应的dts字符串
     */
    public static String exportDynamicObjectToDts(DynamicObject object) {
        // The DTS text is built in memory and decoded as UTF-8. Because export receives a
        // one-element array, each call yields the text of exactly this object.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {
            ExportDynamicObject.export(os, new DynamicObject[] { object }, true);
            return os.toString("utf-8");
        } catch (Exception e) {
            // The message names the entity type and primary key, so the failing resource can be
            // found. The cascade message of the cause is appended, and the cause itself is kept.
            Object pk = object.getPkValue();
            String entityName = object.getDataEntityType().getName();
            String msg = ResManager.loadKDString("导出【%1$s】【%2$s】失败，原因：%3$s", "packages_ExportUtil_1", "isc-iscb-platform-core");
            throw new IscBizException(String.format(msg, entityName, pk, StringUtil.getCascadeMessage(e)), e);
        }
    }

    /**
     * 资源包导出
     */
    public static void export(long exportBillId, IFormView view) {
        // 根据id查询出资源包导出数据
        DynamicObject exportObject = BusinessDataServiceHelper.loadSingle(exportBillId,
                "isc_res_packages_export");
        // Each main_resources entry already holds its exported text in main_export_content_tag, so
        // only the package record itself is serialized in this method.
        DynamicObjectCollection mainEntries = exportObject.getDynamicObjectCollection("main_resources");
        //下载到被执行人的主目录的子目录下
        String zipPath = System.getProperty("user.home") + File.separator + "downloads" + File.separator + "temp";
        // Sized for one temp file per main entry plus one for the package record.
        List<String> filesTemp = new ArrayList<>(mainEntries.size() + 1);
        int byteCount = 0;
        for (DynamicObject entry : mainEntries) {
            String content = entry.getString("main_export_content_tag");
            // This sums String.length() of each entry's text, which counts characters rather than
            // encoded bytes. The package record's own text is not added.
            byteCount += content.length();
            String number = FileUtil.removeIllegalChar(entry.getString("main_res_number"));
            String name = FileUtil.removeIllegalChar(entry.getString("main_res_name"));
            String entity = entry.getString("main_res_type.name");
            // With entity "T", name "N" and number "001", the base name is "T_N(001)", which
            // FileUtil.getLocalPath then turns into a local path.
            String tempFilePath = FileUtil.getLocalPath(entity + '_' + name + '(' + number + ')');
            writeContentToTempPath(content, tempFilePath);
            filesTemp.add(tempFilePath);
        }
        // 查询出对应的资源包
        long packagesId = exportObject.getLong("packages_id");
        DynamicObject packages = BusinessDataServiceHelper.loadSingle(packagesId,
                "isc_res_packages");
        // 转化dts字符串
        String packagesContent = exportDynamicObjectToDts(packages);
        // 写入临时文件
        String tempFilePath = FileUtil.getLocalPath(ExportAndImportFormUtil.generateFileName(new DynamicObject[] { packages }));
        writeContentToTempPath(packagesContent, tempFilePath);
        filesTemp.add(tempFilePath);
        // 压缩文件
        download(view, filesTemp, zipPath, zipFileName(exportObject));
        // 将内容长度写回导出记录的byte_count字段
        exportObject.set("byte_count", byteCount);
        // These fields are set and saved only after download returns normally. If zipping or
        // caching throws, the record keeps its old byte count, time and modifier.
        exportObject.set("export_time", D.t(new Date()));
        exportObject.set("modifier", RequestContext.get().getUserId());
        SaveServiceHelper.save(new DynamicObject[] { exportObject });
    }

    /**
     * Zips the temp files into zipPath under zipName, checks the resulting path and uploads it to
     * the temp file cache. It then opens the returned URL in the view. Any failure is logged and
     * rethrown as IscBizException.
     */
    private static void download(IFormView view, List<String> filesTemp, String zipPath, String zipName) {
        BufferedInputStream in = null;
        String path = null;
        try {
            path = ZipUtils.compressFile(filesTemp, zipPath, zipName);
            FileUtil.checkFilePath(path);
            in = new BufferedInputStream(new FileInputStream(path), 512 * 1024);
            // 30 * 60 = 1800 is the lifetime passed to saveAsUrl for the cached zip.
            int timeout = 30 * 60;
            // The cached file is named after the zip's base name, the part after the last
            // separator.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(path.substring(path.lastIndexOf(File.separator) + 1), in, timeout);
            view.openUrl(url);
        } catch (Exception e) {
            logger.error("资源包导出，生成压缩zip文件失败，原因：", e);
            String msg = ResManager.loadKDString("资源包导出，生成压缩zip文件失败，原因：", "packages_ExportUtil_3", "isc-iscb-platform-core");
            throw new IscBizException(msg, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("资源包导出，关闭文件输入流失败，原因：", e);
                }
            }
            // This cleanup runs on success and on failure alike, deleting each temp entry file and
            // the zip.
            filesTemp.forEach(FileUtil::delete);
            FileUtil.delete(path);
        }
    }

    private static String zipFileName(DynamicObject exportObject) {
        // Produces "<export number>-<package name>-yyyyMMdd-HHmmss" from the current time, with a
        // new formatter on each call.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String date = df.format(new Date());
        return exportObject.getString("number") + '-' + exportObject.getString("packages.name") + '-' + date;
    }

    private static void writeContentToTempPath(String content, String tempPath) {
        // Writes the text as UTF-8 bytes and closes the stream through try-with-resources. Any
        // failure becomes an IscBizException carrying the cascade message.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tempPath), 512 * 1024)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            String msg = ResManager.loadKDString("导出时写入临时文件失败，原因：%s", "packages_ExportUtil_2", "isc-iscb-platform-core");
            msg = String.format(msg, StringUtil.getCascadeMessage(e));
            throw new IscBizException(msg, e);
        }
    }
}
