/*
 * Imports the solution packages bundled in the platform resource jar: it finds that jar through a
 * known class file, counts the nested .zip entries under the package prefix, then imports each one
 * in entry order. Each nested zip may hold a .dts file and a logo image. The logo is uploaded to
 * the image file service and its URL is written into the solution record before the record is
 * imported. Each outcome is counted as success, omitted or failed, and those counters feed the
 * progress and summary methods. One package failing does not stop the others.
 */
package kd.isc.iscb.platform.core.solution;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.Assert;
import kd.bos.util.FileNameUtils;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.ClassInfo;

public class SolutionResourceImportJob implements Job {
    /**
     * Shared factory instance returned by getFactory.
     */
    public static final SolutionResourceImportJobFactory FACTORY = new SolutionResourceImportJobFactory();

    private static final String SYSTEM = "isc-iscb-platform-core";

    private String title;

    /**
     * Entry-name prefix that selects which nested zips are imported; it is also the job parameter
     * and the input to the owner id hash.
     */
    private String _package = "isc/iscb/solution";

    /**
     * Simple file name of the zip entry being visited, updated by the import loop and read by both
     * progress methods.
     */
    private transient volatile String progress;

    /**
     * Set by scan before any import starts, so progress has its denominator from the first item.
     */
    private volatile int total;

    /**
     * Outcome counters. Atomic because progress and summary read them while run is still updating
     * them; their sum is the completed count.
     */
    private AtomicInteger success = new AtomicInteger(0);

    private AtomicInteger omitted = new AtomicInteger(0);

    private AtomicInteger failed = new AtomicInteger(0);

    private static final Log logger = LogFactory.getLog(SolutionResourceImportJob.class);

    public SolutionResourceImportJob(String title) {
        this.title = title;
    }

    @Override
    public long getOwnerId() {
        // The id is a 64-bit hash of the package prefix, so every job with the same prefix has the
        // same owner id.
        return Hash.mur64(_package.getBytes(D.UTF_8));
    }

    @Override
    public String getParam() {
        return _package;
    }

    @Override
    public String getTitle() {

        return title;
    }

    @Override
    public JobFactory getFactory() {

        return FACTORY;
    }

    @Override
    public String refreshProgress() {

        return progress;
    }

    @Override
    public Progress getRealtimeProgress() {

        // Completed is success plus failed plus omitted. For example, total 5 with 2, 1 and 1
        // reports 4 of 5.
        return new Progress(total, success.get() + failed.get() + omitted.get(), progress);
    }

    @Override
    public String getJobSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("总数：%1$s个，成功：%2$s个，失败：%3$s个。","SolutionResourceImportJob_4",SYSTEM,new Object[0]),
                total, success, failed));
        if (omitted.get() > 0) {
            sb.append(String.format(ResManager.loadKDString("忽略：%s，本地方案版本小于或等于当前系统版本。","SolutionResourceImportJob_5",SYSTEM,new Object[0]),
                    omitted));
        }
        // Drops the last character of the text built so far, which is the full stop of the last
        // message appended, and ends the summary with a single full stop.
        sb.deleteCharAt(sb.length() - 1).append('。');

        return sb.toString();
    }

    @Override
    public void run() {
        // The resource jar is found by looking up one class known to live in it; Assert stops the
        // job with the localized message when that class is not on the classpath.
        URL url = getClass().getClassLoader().getResource("kd/isc/iscb/platform/res/Stub.class");
        Assert.notNull(url, ResManager.loadKDString("集成云包isc-iscb-platform-res未找到Stub.class文件，请检查包是否部署正确。","SolutionResourceImportJob_6",SYSTEM,new Object[0]));
        try (ZipFile zip = ClassInfo.getZipFile(url.toString())) {
            // The count runs first over the same entries, so total is known before the first
            // import updates the counters.
            this.total = scan(zip);
            doImporting(zip);
        } catch (IOException e) {
            throw D.e(e);
        }
    }

    private void doImporting(ZipFile zip) {
        Enumeration<? extends ZipEntry> it = zip.entries();
        while (it.hasMoreElements()) {
            String name = it.nextElement().getName();
            // Progress is set for every entry, including entries that are skipped. Example:
            // "isc/iscb/solution/a.zip" shows as "a.zip".
            this.progress = name.substring(name.lastIndexOf('/') + 1);
            if (isRequiredResource(name)) {
                // Checks for a cancel signal before each package, so a cancel takes effect between
                // packages and not in the middle of one.
                SignalManager.checkCancelSignal();

                // The nested zip is opened through the class loader by its entry name rather than
                // through the ZipFile already open.
                URL res = getClass().getClassLoader().getResource(name);
                importSingle(name, res);
            }
        }
    }

    /**
     * Runs one package and records its outcome. Any exception, including the one thrown for an
     * unexpected state, is caught here, counted as failed and logged, so the loop goes on to the
     * next package.
     */
    private void importSingle(String name, URL res) {
        try (ZipInputStream in = new ZipInputStream(res.openStream())) {
            UploadState state = uploadSolution(in);
            if (UploadState.SUCCESS == state) {
                success.incrementAndGet();
            }else if (UploadState.OMITTED == state){
                omitted.incrementAndGet();
            } else {
                throw new IscBizException(String.format(ResManager.loadKDString("导入方案[%s]失败。","SolutionResourceImportJob_12",SYSTEM,new Object[0]), name));
            }
        } catch (Exception e) {
            failed.incrementAndGet();
            logger.error("导入解决方案[" + name + "]出错。" + StringUtil.getCascadeMessage(e), e);
        }
    }

    public enum UploadState {SUCCESS, FAILED, OMITTED}

    /**
     * Reads every entry of the package stream, then imports once the stream is exhausted. If a
     * package has several .dts or logo entries, the last one of each kind is used. A package with
     * no .dts entry makes innerImport throw.
     */
    public static UploadState uploadSolution(ZipInputStream in) throws Exception {
        List<String> dts = Collections.emptyList();
        String logoURL = null;
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            if (!entry.isDirectory()) {
                String name = entry.getName();
                if (name.endsWith(".dts")) {
                    // Replaces any list parsed from an earlier .dts entry.
                    dts = parseDtsFile(in);
                } else if (name.contains("logo")) {
                    // The wrapper counts bytes so that a logo larger than 40 MB aborts the upload.
                    logoURL = uploadLogoToFileServer(new ImageInputStream(in), entry);
                }
            }
        }

        return innerImport(dts, logoURL);
    }

    /**
     * Counts each byte read and fails through checkSize once more than 40 MB has been read. Only
     * read() is overridden; InputStream's bulk reads call read() once per byte, so they are
     * counted too.
     */
    static class ImageInputStream extends InputStream {
        private InputStream in;
        private int count = 0;

        ImageInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            checkSize(++count);
            return in.read();
        }
    }

    private static String uploadLogoToFileServer(InputStream in, ZipEntry entry) throws IOException {
        String fileName = entry.getName();
        // The upload name starts at the last "logo" in the entry name. For example,
        // "img/mylogo.png" becomes "logo.png".
        String simpleName = fileName.substring(fileName.lastIndexOf("logo"));
        long randId = IDService.get().genLongId();
        String path = FileNameUtils.getImageFileName(RequestContext.get().getTenantId(), RequestContext.get()
                .getAccountId(), "iscb", "isc_solution_center_m", randId, simpleName);

        // The whole image is buffered in memory before upload, because the ZipInputStream is
        // shared and must not be closed here.
        try(ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();){
            byte[] data = new byte[1024];
            int len = 0;
            while ((len = in.read(data)) != -1){
                byteArrayOutputStream.write(data, 0, len);
            }
            FileItem fileItem = new FileItem(fileName,path, new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
            // Asks the file service to store the file as new when the generated path already
            // exists.
            fileItem.setCreateNewFileWhenExists(true);
            String url = FileServiceFactory.getImageFileService().upload(fileItem);
            logger.info("upload image " + fileName + " success. path: " + path + "; url: " + url);

            return url;
        }
    }

    /**
     * Every line except the last is imported first as a dependency record. The last line must be a
     * solution record; a record of any other entity type is rejected with that entity's display
     * name. A last line with no $entityname passes the check.
     */
    private static UploadState innerImport(List<String> dts, String logoURL) {
        if(dts.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("压缩文件中获取的方案（dts文件）内容为空，无法加载，请确保方案zip包完整。","SolutionResourceImportJob_9",SYSTEM,new Object[0]));
        }
        if (dts.size() > 1) {
            ImportDynamicObject.innerImport(dts.subList(0, dts.size() - 1));
        }

        String solution = dts.get(dts.size() - 1);
        Map<String, Object> dtMap = (Map<String, Object>) Json.toObject(solution);
        String entity = D.s(dtMap.get("$entityname"));
        if (entity != null && !"isc_solution_center_m".equals(entity) && !"isc_solution_center".equals(entity)) {
            String name = EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
            throw new IscBizException(String.format(ResManager.loadKDString("dts文件类型不是[解决方案]，而是[%s]","SolutionResourceImportJob_13",SYSTEM,new Object[0]), name));
        }

        if (logoURL != null) {
            dtMap.put("logo", logoURL);
        }
        // The deployed flag from the package is dropped so it is not imported with the solution.
        dtMap.remove("is_deployed");
        // When SolutionUtil.isOmitted flags the record, the dependency lines have already been
        // imported; only the solution record itself is skipped.
        if (SolutionUtil.isOmitted(dtMap)) {
            return UploadState.OMITTED;
        }
        ImportDynamicObject.innerImport(Json.toString(dtMap));
        return UploadState.SUCCESS;
    }

    /**
     * Splits the stream on '\n' into UTF-8 strings, one record per line. For example, "a\nb" gives
     * ["a","b"] and "a\n" gives ["a"]. A blank line in the middle gives an empty string. Every
     * byte counts toward the 40 MB limit.
     */
    private static List<String> parseDtsFile(InputStream input) throws Exception {
        List<String> dts = new ArrayList<String>();
        int size = 0;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(2048);
        for (int temp = input.read(); temp >= 0; temp = input.read()) {
            ++size;
            checkSize(size);
            if (temp != '\n') {
                buffer.write(temp);
            } else {
                dts.add(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                buffer = new ByteArrayOutputStream(2048);
            }
        }
        // Keeps a final line that has no trailing newline.
        if (buffer.size() > 0) {
            dts.add(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        }
        return dts;
    }

    private static void checkSize(int size) {
        // The limit is 41,943,040 bytes; the size that reaches it is rejected with a localized
        // error.
        if (size > 40 * 1024 * 1024) {
            throw new IscBizException(ResManager.loadKDString("压缩包内文件大小超过了40MB","SolutionResourceImportJob_11",SYSTEM,new Object[0]));
        }
    }

    /**
     * Uses the same filter as doImporting, so total matches the number of packages the loop will
     * try.
     */
    private int scan(ZipFile zip) {
        Enumeration<? extends ZipEntry> it = zip.entries();
        int total = 0;
        while (it.hasMoreElements()) {
            String name = it.nextElement().getName();
            if (isRequiredResource(name)) {
                ++total;
            }
        }
        return total;
    }

    private boolean isRequiredResource(String name) {
        // Example: "isc/iscb/solution/x.zip" matches, but "isc/iscb/solution/x.txt" and
        // "other/x.zip" do not.
        return name.endsWith(".zip") && name.startsWith(_package);
    }
}
