/*
 * Packages, sizes, exports, subscribes to and deploys integration solutions stored as
 * isc_solution_center_m records. Export loads a solution, inlines its detail images as base64,
 * writes the logo and a solution.dts dump into a per-solution temp directory, and zips that
 * directory. Subscription fetches solution data from cloud APIs through PublicResourceUtil and
 * skips a solution when isOmitted finds the local copy current; otherwise it imports the solution.
 * Deployment resolves chosen main resources and their dependencies through
 * DeployResourceFromSolution, writes a deploy bill head and two row tables, then submits a
 * SolutionResourceDeployJob. Helpers key resources as "entity,pk" strings and format sizes,
 * refusing packages over 40 MB.
 */
package kd.isc.iscb.platform.core.solution;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.solution.resources.DeployResourceFromSolution;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.platform.core.util.ZipUtils;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Quad;
import kd.isc.iscb.util.misc.StringUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SolutionUtil {

  /**
   * Prefix of data-URI images in detail HTML; src values starting with it are already inline and
   * are never downloaded, sized or converted again.
   */
  private static final String BASE64_HEADER = "data:image/png;base64,";
  /**
   * Per-image limit of 2 MiB (2097152 bytes), enforced by checkMaxImageSize while a stream is
   * being read.
   */
  private static final int IMAGE_MAX_SIZE = 2 * 1024 * 1024;

  /**
   * Returns the local record's time column for the resource, or null when no row matches;
   * saveMainContents and saveRefContents store this as FLOCAL_TIME beside the cloud time.
   */
  public static Timestamp getLocalTime(String entity, String pk) {

    String field = getTimeField(entity);
    // The string pk is turned into the id value the entity's filter expects before querying.
    Object id = FileResourceUtil.parseResPK(pk, entity);

    DynamicObject obj = QueryServiceHelper.queryOne(entity, field, new QFilter[] { new QFilter("id", "=", id) });
    return obj == null ? null : D.t(obj.get(field));
  }

  /**
   * isc_apic_permission records are timed by created_time; every other entity by modifytime.
   */
  public static String getTimeField(String entity) {
    String field;
    if ("isc_apic_permission".equals(entity)) {
      field = "created_time";
    } else {
      field = "modifytime";
    }
    return field;
  }


  /**
   * Checks remark, description, comment and describe in that order and returns the first one the
   * type declares, even when its value is empty; null only when none exists.
   */
  public static String getRemark(DynamicObject res) {
    DynamicObjectType type = res.getDynamicObjectType();
    if (type.getProperty("remark") != null) {
      return res.getString("remark");
    }
    if (type.getProperty("description") != null) {
      return res.getString("description");
    }
    if (type.getProperty("comment") != null) {
      return res.getString("comment");
    }

    if (type.getProperty("describe") != null) {
      return res.getString("describe");
    }
    return null;
  }

  /**
   * Builds the "entity,pk" key shared by convertToMap and getMainResources, e.g. entity isc_x with
   * pk 12 gives "isc_x,12"; a null entity is rejected.
   */
  public static String getFullKey(String entity, Object pk) {
    if (entity != null) {
      return entity + ',' + pk;
    }
    throw new KDBizException(
        String.format(
            ResManager.loadKDString("数据行ID[%s]对应的实体编码为空。", "SolutionUtil_14",
                "isc-iscb-platform-core"), pk));

  }

  /**
   * Maps every object by its full key in input order, then drops those that are main resources, so
   * the result holds only the non-main objects; a later object with the same key replaces the
   * earlier one.
   */
  public static Map<String, DynamicObject> convertToMap(List<DynamicObject> objects,
      List<DynamicObject> mainResources) {
    Map<String, DynamicObject> map = new LinkedHashMap<>(objects.size());
    for (DynamicObject object : objects) {
      String key = getFullKey(object.getDataEntityType().getName(), object.getPkValue());
      map.put(key, object);
    }

    // 移除方案 主资源
    for (DynamicObject obj : mainResources) {
      String key = getFullKey(obj.getDataEntityType().getName(), obj.getPkValue());
      map.remove(key);
    }

    return map;

  }

  /**
   * Returns, in the order of objects, those whose full key matches a main resource; matching is by
   * entity name and pk only, so the returned instances come from objects, not from mainResources.
   */
  public static List<DynamicObject> getMainResources(List<DynamicObject> objects,
      List<DynamicObject> mainResources) {

    // A set of keys gives constant-time lookup while scanning objects.
    Set<String> mainKeySet = new HashSet<>(mainResources.size());
    for (DynamicObject obj : mainResources) {
      String key = getFullKey(obj.getDataEntityType().getName(), obj.getPkValue());
      mainKeySet.add(key);
    }

    // 获取方案 主资源
    List<DynamicObject> list = new LinkedList<>();
    for (DynamicObject object : objects) {
      String key = getFullKey(object.getDataEntityType().getName(), object.getPkValue());
      if (mainKeySet.contains(key)) {
        list.add(object);
      }
    }


    return list;

  }

  /**
   * Totals the package size in bytes and stores it as text in the size field; toText throws before
   * the field is set when the total passes 40 MB.
   */
  public static void evalPackageSize(DynamicObject obj) {

    // Logo and detail images are measured by downloading them, so this step can fail on a missing
    // or oversized image.
    long size = evalLogoSize(obj);
    size += evalDetailSize(obj);

    // 主资源
    size += evalResourceSize(obj.getDynamicObjectCollection("main_resources"), "main_res_size");
    // 引用资源
    size += evalResourceSize(obj.getDynamicObjectCollection("ref_resources"), "ref_res_size");

    obj.set("size", toText(size));
  }

  /**
   * Measures the logo by reading its bytes; a query string is cut off only when '?' is past the
   * first character.
   */
  private static long evalLogoSize(DynamicObject obj) {

    long size = 0L;
    String logo = D.s(obj.get("logo"));
    if (logo != null) {
      int queryIndex = logo.indexOf('?');
      if (queryIndex > 0) {
        logo = logo.substring(0, queryIndex);
      }
      size += getSize(logo);
    }
    return size;
  }

  /**
   * Counts the UTF-8 length of the detail HTML plus the downloaded size of each non-base64 image
   * it references; base64 images count only through the HTML text.
   */
  private static long evalDetailSize(DynamicObject obj) {

    long size = 0L;
    String detail = D.s(obj.get("detail_tag"));
    if (detail != null) {

      Document doc = Jsoup.parse(detail);
      // getImageUrls also validates each path and rewrites src attributes on the parsed document,
      // which is not written back here.
      List<String> urls = getImageUrls(doc);

      for (String url : urls) {
        size += getSize(url);
      }

      size += detail.getBytes(StandardCharsets.UTF_8).length;
    }
    return size;
  }

  // 获取图片大小
  private static long getSize(String url) {
    long size = 0L;
    try (BufferedInputStream in = new BufferedInputStream(getInputStream(url))) {
      byte[] bytes = new byte[1024];
      int total = 0;
      int len;
      while ((len = in.read(bytes)) != -1) {
        total += len;
        checkMaxImageSize(total);
      }
      size += total;
    } catch (Exception e) {
      throw D.e(e);
    }
    return size;
  }

  /**
   * Adds the per-entry byte counts held in the named size field, e.g. main_res_size; an empty
   * collection gives 0.
   */
  public static long evalResourceSize(DynamicObjectCollection entries, String sizeName) {
    long size = 0L;
    for (DynamicObject entry : entries) {
      size += D.l(entry.get(sizeName));
    }
    return size;
  }

  /**
   * Formats bytes with two decimals: 500 gives "500B", 1536 gives 1536/1024 = "1.50KB", exactly 40
   * MB (41943040) gives "40.00MB", and anything larger throws instead of returning.
   */
  public static String toText(final long bytes) {
    DecimalFormat formatter = new DecimalFormat("0.00");
    long KB = 1024, MB = KB * KB;
    if (bytes < KB) {
      return bytes + "B";
    }
    if (bytes < MB) {
      return formatter.format(bytes / (float) KB) + "KB";
    }
    if (bytes <= 40 * MB) {
      return formatter.format(bytes / (float) MB) + "MB";
    }
    throw new IscBizException(ResManager
        .loadKDString("方案包已经超过了40MB，请调整图片、引用资源大小", "SolutionUtil_2", "isc-iscb-platform-core"));
  }

  // 获取图片url
  private static List<String> getImageUrls(Document doc) {

    Elements images = doc.getElementsByTag("img");
    List<String> urls = new ArrayList<>(images.size());
    for (Element img : images) {
      String src = img.attr("src");
      if (!src.startsWith(BASE64_HEADER)) {
        String path = getPath(src);
        checkValid(path);

        String name = path.substring(path.lastIndexOf('/') + 1);
        img.attr("src", name);
        urls.add(path);
      }
    }

    return urls;
  }

  /**
   * Builds the export directory under user.home/downloads/temp, named name_number_vversion with
   * illegal file-name characters removed; checkDirectory is asked to create it.
   */
  private static File getOrCreateDirectory(DynamicObject object) {
    String number = object.getString("number");
    String name = object.getString("name");
    String version = D.s(object.get("version"));
    String dirName = FileUtil.removeIllegalChar(name + '_' + number + "_v" + version);

    String path = System.getProperty("user.home") + File.separator
        + "downloads" + File.separator + "temp" + File.separator + dirName;

    return new File(FileUtil.checkDirectory(true, path));
  }

  /**
   * Bumps the version to the current yyyyMMdd plus the old sequence + 1 and saves the solution at
   * once: "D-3" becomes "today-4"; no version, or no '-' past position 0, gives sequence 1. The
   * sequence keeps counting when the date part changes.
   */
  private static void saveVersion(DynamicObject object) {
    String version = D.s(object.get("version"));
    int seq = 1;
    if (version != null) {
      int index = version.lastIndexOf('-');
      seq = index > 0 ? D.i(version.substring(index + 1)) + 1 : 1;
    }
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    String format = sdf.format(new Date());
    object.set("version", format + "-" + seq);
    SaveServiceHelper.save(new DynamicObject[] {object});

  }

  /**
   * Exports one solution as a zip and returns the archive file; it persists a new version first,
   * so every export changes the stored version.
   */
  public static File export2(Object pk) {

    DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, "isc_solution_center_m");
    saveVersion(object);
    // Inlines detail images on the loaded object only; saveVersion has already saved, so the
    // base64 detail goes into the dump but not into the database here.
    convertBase64Image(object);

    File dir = getOrCreateDirectory(object);
    String baseDir = dir.getAbsolutePath();

    // 先下载文件到dir，然后打成zip压缩包 返回File
    // 解决方案logo
    String url = D.s(object.get("logo"));
    if (url != null) {
      downloadLogo(baseDir, url);
    }

    // 解决方案元数据(包括详情、主资源、引用资源)
    downloadDts(baseDir, object);

    try {
      return ZipUtils.compressFolder(dir);
    } catch (Exception e) {
      throw D.e(e);
    }
  }

  // 解决方案详情支持base64，图片url转base64
  private static void convertBase64Image(DynamicObject object) {
    String detail = D.s(object.get("detail_tag"));
    if (detail != null) {

      Document doc = Jsoup.parse(detail);
      Elements images = doc.getElementsByTag("img");
      for (Element img : images) {
        String url = img.attr("src");
        if (!url.startsWith(BASE64_HEADER)) {
          String path = getPath(url);
          String data = getImageBase64ByIO(path);
          img.attr("src", data);
        }
      }

      String content = doc.outerHtml();
      object.set("detail_tag", content);

    }
  }

  /**
   * Extracts a file path from an image URL in three cases. Without '?' the URL is returned as is.
   * With "/attachment/downloadImage" past position 0 the text between that marker and '?' is
   * returned, e.g. ".../attachment/downloadImage/a/b.png?x=1" gives "/a/b.png". Otherwise the
   * value of a path query parameter (name matched case-insensitively) wins, falling back to the
   * URL before '?'.
   */
  private static String getPath(String url) {
    int index = url.indexOf('?');
    if (index < 0) {
      return url;
    }

    int p = url.indexOf("/attachment/downloadImage");
    if (p > 0) {
      return url.substring(p + "/attachment/downloadImage".length(), index);
    }
    String query = url.substring(index + 1);
    String[] params = query.split("&");
    for (String param : params) {
      String[] kv = param.split("=");
      if ("path".equalsIgnoreCase(kv[0])) {
        return kv[1];
      }
    }

    return url.substring(0, index);
  }

  /**
   * Buffers the whole image in memory, enforcing the 2 MiB limit per chunk, then returns
   * BASE64_HEADER followed by the standard Base64 text.
   */
  private static String getImageBase64ByIO(String url) {

    try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[1024];
      int len;
      int total = 0;
      try (InputStream in = getInputStream(url)) {
        while ((len = in.read(buffer)) != -1) {
          byteStream.write(buffer, 0, len);
          total += len;
          checkMaxImageSize(total);
        }
      }
      Base64.Encoder encoder = Base64.getEncoder();
      byte[] encoded = encoder.encode(byteStream.toByteArray());
      return BASE64_HEADER + new String(encoded, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw D.e(e);
    }
  }

  /**
   * Fails once the cumulative byte count passes IMAGE_MAX_SIZE; callers invoke it after every read
   * so oversized images are not fully loaded.
   */
  private static void checkMaxImageSize(int total) {
    if (total > IMAGE_MAX_SIZE) {
      throw new KDBizException(
          ResManager.loadKDString("存在图片大小超过2M，请调整大小后上传。", "SolutionUtil_3", "isc-iscb-platform-core"));
    }
  }

  /**
   * Streams the export form of the whole solution (detail, main and referenced resources) into
   * solution.dts in baseDir.
   */
  private static void downloadDts(String baseDir, DynamicObject object) {

    File file = new File(baseDir + File.separator + "solution.dts");
    // The directory normally exists already from getOrCreateDirectory, in which case
    // FileOutputStream creates the file itself.
    if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
      try {
        file.createNewFile();
      } catch (IOException e) {
        throw new IscBizException(
            String.format(ResManager.loadKDString("在%s下创建文件或目录异常！", "SolutionUtil_15",
                "isc-iscb-platform-core"), file.getAbsolutePath()), e);
      }
    }

    try (OutputStream out = new FileOutputStream(file)) {
      ExportDynamicObject.export(out, object);
    } catch (Exception e) {
      // 下载文件失败 删除空文件
      FileUtil.delete(file);
      throw D.e(e);
    }

  }


  /**
   * Copies the logo into baseDir as "logo" plus the URL's extension (e.g. ".png"), after cutting
   * any query string; a failed copy deletes the partial file and rethrows.
   */
  private static void downloadLogo(String baseDir, String url) {

    int p = url.indexOf('?');
    if (p > 0) {
      url = url.substring(0, p);
    }
    url = trimVersion(url);
    int index = url.lastIndexOf('.');
    String suffix = url.substring(index);

    File tempFile = FileUtil.createNewFile(baseDir, "logo", suffix);
    try (OutputStream out = new FileOutputStream(tempFile)) {
      byte[] bytes = new byte[1024];
      int len;
      try (BufferedInputStream in = new BufferedInputStream(getInputStream(url))) {
        while ((len = in.read(bytes)) != -1) {
          out.write(bytes, 0, len);
        }
      }
    } catch (Exception e) {
      // 下载文件失败 删除空文件
      FileUtil.delete(tempFile);
      throw D.e(e);
    }
  }

  /**
   * Removes the literal "&v=1.0" and "&v=0.5" fragments from a URL; nothing else is changed.
   */
  private static String trimVersion(String url) {
    return url.replace("&v=1.0", "").replace("&v=0.5", "");
  }

  /**
   * Opens an image either over HTTP(S), when the URL starts with "http", with a 10-second connect
   * timeout, or from the platform image file service after checking the file exists; both paths
   * first require a '.' in the URL.
   */
  private static InputStream getInputStream(String url) throws IOException {
    url = trimVersion(url);
    checkValid(url);
    if (url.startsWith("http")) {
      // Only the connect timeout is set; reads use the connection's default.
      URLConnection connection = new URL(url).openConnection();
      connection.setConnectTimeout(10000);
      return connection.getInputStream();
    } else {
      checkFileExisted(url);
      return FileServiceFactory.getImageFileService().getInputStream(url);
    }
  }

  /**
   * Gives a readable error naming the path instead of letting the file service fail on a missing
   * image.
   */
  private static void checkFileExisted(String url) {
    if (!FileServiceFactory.getImageFileService().exists(url)) {
      throw new KDBizException(
          String.format(ResManager.loadKDString("图片不存在，无法下载，请检查路径（%s）是否正确。", "SolutionUtil_16",
              "isc-iscb-platform-core"), url));
    }
  }

  /**
   * Accepts any URL with at least one '.', anywhere, as an image path; the extension itself is not
   * inspected.
   */
  private static void checkValid(String url) {
    int index = url.lastIndexOf('.');
    if (index < 0) {
      throw new KDBizException(
          String.format(
              ResManager.loadKDString("传入图片路径url：%s不合法，应为.png/.jpg/.svg...等格式，请修改后重新上传。", "SolutionUtil_17",
                  "isc-iscb-platform-core"), url));
    }
  }

  /**
   * Returns true, meaning skip the cloud solution, only when a local solution with the same id
   * exists, has the same status, has a version, has a non-zero main_resources value, and
   * compareVersion finds the cloud version not newer; every other case returns false so the
   * solution is imported.
   */
  public static boolean isOmitted(Map<String, Object> solution) {

    // 如果云端方案状态与本地相同，则需进一步比较版本号；否则正常处理
    long id = D.l(solution.get("id"));

    DynamicObject solutionFormDb = QueryServiceHelper.queryOne("isc_solution_center_m",
        "main_resources,version,status", new QFilter[] {new QFilter("id", "=", id)});

    if (solutionFormDb != null) {
      // A status difference forces a normal import whatever the versions are.
      if (!solution.get("status").equals(solutionFormDb.get("status"))) {
        return false;
      }
      String importVersion = D.s(solution.get("version"));
      String currentVersion = D.s(solutionFormDb.get("version"));

      if (currentVersion == null) {
        return false;
      }
      // A local solution with no main resources is always refreshed from the cloud.
      if (solutionMainResourceIsEmpty(solutionFormDb)) {
        return false;
      }

      return compareVersion(importVersion, currentVersion);

    } else {

      return false;

    }
  }

  // 本地方案的主资源是否为空
  private static boolean solutionMainResourceIsEmpty(DynamicObject solutionFormDb) {
    // The queried main_resources value is read as a number; zero counts as empty.
    return D.l(solutionFormDb.get("main_resources")) == 0L;
  }

  // 比较方案版本号：yyyyMMdd-流水号
  public static boolean compareVersion(String cloudVersion, String currentVersion) {
    // 按“-”拆分为日期与流水号，先比较日期，日期相同再比较流水号
    String[] cloud = cloudVersion.split("-");
    String[] current = currentVersion.split("-");
    long cloudDate = D.l(cloud[0]);
    long currentDate = D.l(current[0]);
    if (cloudDate != currentDate) {
      return cloudDate < currentDate;
    }
    long cloudSeq = cloud.length > 1 ? D.l(cloud[1]) : 0L;
    long currentSeq = current.length > 1 ? D.l(current[1]) : 0L;

    // 如果云端小或等于本地则判定为忽略
    return cloudSeq <= currentSeq;

  }

  /**
   * Converts the solution to a map, adds four localised statistic entries (main count and size,
   * dependency count and size) and drops the raw resource lists from the result.
   */
  public static Map<String, Object> buildSolutionResource(DynamicObject object) {
    Map<String, Object> localSolution = DynamicObjectUtil.object2Map(object);
    Quad quad = buildResourceStatistics(object);
    localSolution.put(ResManager.loadKDString("主资源总数", "SolutionUtil_10", "isc-iscb-platform-core"),
        quad.getA());
    localSolution.put(ResManager.loadKDString("总主资源大小", "SolutionUtil_11", "isc-iscb-platform-core"),
        quad.getB());
    localSolution.put(ResManager.loadKDString("依赖资源总数", "SolutionUtil_12", "isc-iscb-platform-core"),
        quad.getC());
    localSolution.put(ResManager.loadKDString("总依赖资源大小", "SolutionUtil_13", "isc-iscb-platform-core"),
        quad.getD());
    localSolution.remove("main_resources");
    localSolution.remove("ref_resources");
    return localSolution;
  }

  /**
   * Packs counts as ints and sizes as toText strings into a Quad, in the order main count, main
   * size, ref count, ref size; toText throws when either size is over 40 MB.
   */
  private static Quad buildResourceStatistics(DynamicObject object) {

    DynamicObjectCollection mainResource = object.getDynamicObjectCollection("main_resources");
    DynamicObjectCollection refResource = object.getDynamicObjectCollection("ref_resources");
    int mainResourceCount = mainResource.size();
    long mainResourceSize = evalResourceSize(mainResource, "main_res_size");

    int refResourceCount = refResource.size();
    long refResourceSize = evalResourceSize(refResource, "ref_res_size");

    return new Quad(mainResourceCount, toText(mainResourceSize), refResourceCount,
        toText(refResourceSize));

  }

  // 保存部署历史
  public static void saveDeployHistory(DynamicObject obj) {
    String json = Json.toString(DynamicObjectUtil.object2Map(obj), true);

    DynamicObject histories = BusinessDataServiceHelper.newDynamicObject("isc_res_history");

    histories.set("res_type", obj.getDataEntityType().getName());
    histories.set("operate_key", "deploy");
    histories.set("res_number", obj.get("number"));
    histories.set("res_name", obj.getString("name"));
    histories.set("created_time", new Timestamp(System.currentTimeMillis()));
    histories.set("operator", D.l(RequestContext.get().getUserId()));
    histories.set("res_content", "...");
    histories.set("res_content_tag", json);
    histories.set("resid", obj.getPkValue());
    histories.set("version", getVersion(obj.getPkValue()));
    SaveServiceHelper.save(new DynamicObject[] {histories});

  }

  /**
   * Returns one more than the highest fversion already recorded for this resource id, read on its
   * own ISCB connection that is closed in finally.
   */
  private static Object getVersion(Object pkValue) {

    Connection cn = TX.getConnection("ISCB", false);
    try {
      String sql = "SELECT MAX(fversion) FROM t_iscb_res_history WHERE fres_id=?";
      int version = D.i(DbUtil.executeScalar(cn, sql, Collections.singletonList(pkValue),
          Collections.singletonList(Types.BIGINT)));
      return version + 1;
    } finally {
      DbUtil.close(cn);
    }

  }

  /**
   * Exports several solutions, one zip each in load order; unlike export2 it does not bump or save
   * versions, and the first failure stops the batch.
   */
  public static List<File> batchExport(Object[] pks) {

    // 查询到所有数据
    DynamicObjectType entityType =
        EntityMetadataCache.getDataEntityType("isc_solution_center_m");
    DynamicObject[] objects =
        BusinessDataServiceHelper.load(pks, entityType);

    List<File> fileList = new ArrayList<>(objects.length);

    // 先下载文件到dir，然后打成zip压缩包 返回File
    for (DynamicObject object : objects) {

      convertBase64Image(object);
      File dir = getOrCreateDirectory(object);
      String baseDir = dir.getAbsolutePath();

      // 解决方案logo
      String url = D.s(object.get("logo"));
      if (url != null) {
        downloadLogo(baseDir, url);
      }

      // 解决方案元数据(包括详情、主资源、引用资源)
      downloadDts(baseDir, object);

      try {
        fileList.add(ZipUtils.compressFolder(dir));
      } catch (Exception e) {
        throw D.e(e);
      }
    }

    return fileList;
  }

  /**
   * Subscribes one cloud solution and reports the outcome in a map with success and msg instead of
   * throwing; any exception becomes success false with the exception text.
   */
  public static Map<String, Object> subscribeById(long solutionId) {

    Map<String, Object> result = new HashMap<>();

    try {
      // 更新分类、行业
      updateSolutionCategory();
      updateSolutionDomain();

      // 个人订阅一条一条查询数据并落库
      String apiUrl = getApiUrl(Collections.singletonList(solutionId));
      List<Map<String, Object>> solutionList = PublicResourceUtil.queryListByGet(apiUrl, null);

      // An empty cloud answer is treated as an error and reported through the catch block.
      if (solutionList.isEmpty()) {
        throw new IscBizException(ResManager.loadKDString("根据方案包id从云端获取数据为空，请检查参数是否正确或云端是否存在该方案。", "SolutionUtil_18",
            "isc-iscb-platform-core"));
      }
      // 查询成功后，对每个方案进行判断：版本号、是否能修改等
      String msg = null;
      // msg is overwritten per solution, so with several results only the last one's message is
      // returned.
      for (Map<String, Object> solution : solutionList) {
        String solutionNumber = D.s(solution.get("number"));
        
        if (isOmitted(solution)) {
          msg = String.format(
              ResManager.loadKDString("方案编码：%s忽略订阅，原因是云端方案版本号小于或等于本地版本号。", "SolutionUtil_19", "isc-iscb-platform-core"),
              solutionNumber);
        } else {

          saveSolutionAndResource(solution);
          msg = String.format(ResManager.loadKDString("方案编码：%s成功订阅。", "SolutionUtil_20", "isc-iscb-platform-core"),
              solutionNumber);
        }
      }

      result.put("success", Boolean.TRUE);
      result.put("msg", msg);
    } catch (Exception e) {
      result.put("success", Boolean.FALSE);
      result.put("msg", StringUtil.toString(e));
    }
    return result;

  }

  /**
   * Queues deployment of the chosen main resources of a solution and returns the submitted job id.
   * It resolves each resource to its entry, gathers the main entries and their dependencies,
   * writes a deploy bill with main and reference rows, then submits the async job; override flags
   * choose UPDATE or INSERT per row.
   */
  public static long selectDeploy(long sulotionId, List<String> resIds, boolean mainOverride,
      boolean refOverride) {

    // 校验 主资源列表 长度是否相等
    List<Long> entryIds = getEntryIds(sulotionId, resIds);
    // A missing resource id, a duplicated id, or one not in this solution leaves fewer entry ids
    // than requested, and the whole deploy is refused.
    if (entryIds.size() != resIds.size()) {
      throw new IscBizException(ResManager.loadKDString("主资源id列表与查询得到的分录id列表长度不一致，请检查传参中方案包id或主资源id是否有误。", "SolutionUtil_21",
          "isc-iscb-platform-core"));
    }

    // A linked set merges dependencies shared by several main resources, keeping first-seen order.
    Set<DynamicObject> deployRefEntryList = new LinkedHashSet<>();
    List<DynamicObject> deployMainEntryList = new ArrayList<>(30);

    // for循环遍历分录id列表
    DynamicObject solution = BusinessDataServiceHelper.loadSingle(sulotionId, "isc_solution_center_m");
    String solutionNumber = D.s(solution.get("number"));
    DeployResourceFromSolution deploys = new DeployResourceFromSolution(solutionNumber);
    for (Long entryId : entryIds) {
      List<DynamicObject> dependentEntry = deploys.loadDependencies(entryId);
      deployRefEntryList.addAll(dependentEntry);
      deployMainEntryList.add(deploys.loadMain(entryId));
    }

    DynamicObject[] refArray = new DynamicObject[deployRefEntryList.size()];
    List<DynamicObject> reflist = Arrays.asList(deployRefEntryList.toArray(refArray));

    // 保存头
    String billno = Hash.mur32(UUID.randomUUID().toString());
    // The head is saved first because its id is the FID every row in both child tables refers to.
    long billId = saveHead(solution, billno);

    // 保存单据体1
    saveMainContents(billId, deployMainEntryList, mainOverride);
    // 保存单据体2
    saveRefContents(billId, reflist, refOverride);

    // 提交异步任务
    SolutionResourceDeployJob job = new SolutionResourceDeployJob(billId,
        String.format(ResManager
            .loadKDString("方案部署，批号：%s", "SolutionUtil_22", "isc-iscb-platform-core"), billno));
    long jobId = JobEngine.submit(job);

    return jobId;
  }

  // 获取分录id
  private static List<Long> getEntryIds(long sulotionId, List<String> resIds) {

    String sqlIn = buildSqlByList(resIds);

    List<Object> params = new ArrayList<>(resIds.size() + 1);
    List<Integer> types = new ArrayList<>(resIds.size() + 1);
    // Parameter order must match the SQL: the solution id for fid first, then one VARCHAR per
    // placeholder of the IN list.
    params.add(sulotionId);
    types.add(Types.BIGINT);
    for (String resId : resIds) {
      params.add(resId);
      types.add(Types.VARCHAR);
    }

    Connection cn = TX.getConnection("ISCB", true, new String[0]);
    List<Long> entryIds = new ArrayList<>();
    try {

      String sql =
          "SELECT fentryid FROM t_isc_solution_mr WHERE fid = ? " + "and fres_pk in (" + sqlIn
              + ")";
      for (DataRow row : DbUtil.executeList(cn, sql, params, types)) {
        long fentryid = D.l(row.get("fentryid"));
        entryIds.add(fentryid);
      }
    } finally {
      DbUtil.close(cn, false);
    }
    return entryIds;

  }

  /**
   * Returns one '?' per id joined by commas, e.g. three ids give "?,?,?", so values stay bound
   * parameters rather than text in the SQL.
   */
  private static String buildSqlByList(List<String> resIds) {
    int size = resIds.size();
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < size; i++) {
      sb.append("?"); // 每个主资源id对应一个参数占位符
      if (i < size - 1) {
        sb.append(",");
      }
    }
    return sb.toString();
  }

  // 保存部署单头(即导入单)
  private static long saveHead(DynamicObject solution, String billno) {
    DynamicObject object = BusinessDataServiceHelper.newDynamicObject("isc_dts_solution_deploy");
    long billId = IDService.get().genLongId();

    object.set("id", billId);
    object.set("billstatus", 'A');
    object.set("creator", RequestContext.get().getUserId());
    object.set("billno", billno);
    object.set("resid", solution.getPkValue());
    object.set("res_version", solution.get("version"));
    object.set("res_type", FileResourceUtil.getEntityTitle("isc_solution_center_m"));
    object.set("progress", "PARSED");
    object.set("state", "READY");
    object.set("modifytime", D.t(System.currentTimeMillis()));
    object.set("modifier", RequestContext.get().getUserId());

    SaveServiceHelper.save(new DynamicObject[] {object});
    return billId;
  }

  // 获取申成查询地址
  public static String getApiUrl(List<Long> ids) {
    StringBuilder api =
        new StringBuilder("kapi/v2/kdec/iscb/isc_solution_center/query_solution_by_id?");
    for (int i = 0; i < ids.size(); i++) {
      api.append("id=");
      api.append(ids.get(i));
      if (i != ids.size() - 1) {
        api.append('&');
      }
    }

    return D.s(api);
  }

  // 更新方案分类
  public static void updateSolutionCategory() {
    String api = "kapi/v2/kdec/iscb/isc_solution_category/query_solution_category_list";
    List<Map<String, Object>> solutionCategoryList =
        PublicResourceUtil.queryListByGet(api, null);

    DynamicObject[] saveData = new DynamicObject[solutionCategoryList.size()];
    for (int i = 0; i < solutionCategoryList.size(); i++) {
      Map<String, Object> item = solutionCategoryList.get(i);
      if ("0".equals(item.get("parent_id"))) {
        item.put("parent", "");
      }
      DynamicObject object = DynamicObjectUtil.map2Object("isc_solution_category", item);
      saveData[i] = object;
    }

    ConnectorUtil.doBatchAction(saveData, "save");

  }

  // 更新方案行业
  public static void updateSolutionDomain() {
    String api = "kapi/v2/kdec/iscb/isc_solution_domain/query_solution_domain_list";
    List<Map<String, Object>> solutionDomainList = PublicResourceUtil.queryListByGet(api, null);

    DynamicObject[] saveData = new DynamicObject[solutionDomainList.size()];
    for (int i = 0; i < solutionDomainList.size(); i++) {
      Map<String, Object> item = solutionDomainList.get(i);
      if ("0".equals(item.get("parent_id"))) {
        item.put("parent", "");
      }
      DynamicObject object = DynamicObjectUtil.map2Object("isc_solution_domain", item);
      saveData[i] = object;
    }

    ConnectorUtil.doBatchAction(saveData, "save");

  }

  // 保存方案
  public static void saveSolutionAndResource(Map<String, Object> solution) {

    uploadLogo(solution);
    setResource(solution);

    ImportDynamicObject.innerImport(Json.toString(solution));

  }

  /**
   * Prepares the cloud solution map for ImportDynamicObject.innerImport: adds the $id, $entityname
   * and $isref markers and copies main_resources and ref_resources from the load_solution API,
   * which must return exactly one solution with at least one main resource.
   */
  public static void setResource(Map<String, Object> solution) {
    long id = D.l(solution.get("id"));  //方案id

    solution.put("$id", id);
    solution.put("$entityname", "isc_solution_center_m");
    solution.put("$isref", Boolean.FALSE);

    Map<String, Object> params = new LinkedHashMap<>(1);
    params.put("id", id);
    List<Map<String, Object>> list = PublicResourceUtil.queryListByGet(
        "kapi/v2/kdec/iscb/isc_solution_center/load_solution", params);


    if (CollectionUtils.isEmpty(list)) {
      throw new KDBizException(String.format(
          ResManager.loadKDString("根据条件%s未能获取解决方案详情，无法下载资源列表。", "SolutionUtil_23",
              "isc-iscb-platform-core"),
          params));
    }
    if (list.size() > 1) {
      throw new KDBizException(String.format(
          ResManager.loadKDString("根据条件%s获取到多个解决方案详情，请检查过滤条件是否正确。", "SolutionUtil_24",
              "isc-iscb-platform-core"),
          params));
    }

    Map<String, Object> solutionResource = list.get(0);
    SolutionResourceUtil.removeUnnecessaryFields(solutionResource);
    // The map is converted to an object only to check that main_resources is non-empty; the raw
    // lists from the API answer are what get copied into solution.
    DynamicObject object =
        DynamicObjectUtil.map2Object("isc_solution_center_m", solutionResource);
    if (object.getDynamicObjectCollection("main_resources").isEmpty()) {
      throw new KDBizException(
          ResManager.loadKDString("该方案云端资源列表为空不支持下载，请查阅详细信息并咨询对应项目组获取支持。", "SolutionUtil_25",
              "isc-iscb-platform-core"));
    }
    solution.put("main_resources", solutionResource.get("main_resources"));
    solution.put("ref_resources", solutionResource.get("ref_resources"));

  }

  // 解决方案logo上传图片至文件服务
  public static void uploadLogo(Map<String, Object> solution) {
    String logo = D.s(solution.get("logo"));
    if (StringUtils.isNotBlank(logo)) {
      solution.put("logo", SolutionResourceUtil.uploadLogoToFileServer(logo));
    }
  }

  /**
   * Batch-inserts one T_ISCB_DTS_IMP_MRS2 row per entry under bill billId; an empty list writes
   * nothing.
   */
  public static void saveMainContents(long billId, List<DynamicObject> entries, boolean override) {
    // 包括方案、流程引用的方案资源

    if (entries.isEmpty()) {
      return;
    }

    // Every row of this batch gets the same operation: UPDATE when override is set, else INSERT.
    String operation = setOperation(override);
    List<Object[]> allParams = new ArrayList<>(entries.size());
    for (int i = 0; i < entries.size(); i++) {
      DynamicObject entry = entries.get(i);

      // The entry's type name picks the field set, main_res_* for main-resource entries and
      // ref_res_* for any other, so mixed lists are handled.
      if (entry.getDataEntityType().getName().equals("main_resources")) {

        Object[] params = new Object[12];


        // Parameter slots follow the INSERT column order: FID, FENTRYID, FSEQ (1-based list
        // position), FOPERATION, FNAME, FNUMBER, FRES_TIME, FLOCAL_TIME, FSTATE, FCONTENT,
        // FRES_PK, FTYPE.
        params[0] = billId;
        params[1] = IDService.get().genLongId();
        params[2] = i + 1;
        params[3] = operation;
        params[4] = entry.getString("main_res_name");
        params[5] = entry.getString("main_res_number");
        params[6] = D.t(entry.get("main_res_time"));
        String entity = entry.getString("main_res_type");
        String pk = D.s(entry.get("main_res_pk"));
        // Local time is null when the resource is not present locally, which is how the row shows
        // whether the resource already exists.
        params[7] = SolutionUtil.getLocalTime(entity, pk);
        params[8] = "READY";
        params[9] = entry.getString("main_res_content_tag");
        params[10] = pk;
        // FTYPE is the entity's display name followed by its code in parentheses.
        params[11] = EntityMetadataCache.getDataEntityType(entity).getDisplayName() + "("
            + entity + ")";
        allParams.add(params);
      } else {

        Object[] params = new Object[12];

        params[0] = billId;
        params[1] = IDService.get().genLongId();
        params[2] = i + 1;
        params[3] = operation;
        params[4] = entry.getString("ref_res_name");
        params[5] = entry.getString("ref_res_number");
        params[6] = D.t(entry.get("ref_res_time"));
        String entity = entry.getString("ref_res_type");
        String pk = D.s(entry.get("ref_res_pk"));
        params[7] = SolutionUtil.getLocalTime(entity, pk);
        params[8] = "READY";
        params[9] = entry.getString("ref_res_content_tag");
        params[10] = pk;
        params[11] = EntityMetadataCache.getDataEntityType(entity).getDisplayName() + "("
            + entity + ")";
        allParams.add(params);
      }
    }

    String sql =
        "INSERT INTO T_ISCB_DTS_IMP_MRS2(FID,FENTRYID, FSEQ, FOPERATION,FNAME,FNUMBER,FRES_TIME,FLOCAL_TIME,FSTATE,"
            + "    FCONTENT,FRES_PK, FTYPE)" + "VALUES(?,?,?,?,    ?,?,?,?,?,"
            + "    ?,?,?)";

    DB.executeBatch(DBRoute.of("ISCB"), sql, allParams);
  }

  /**
   * Maps the override flag to the operation text stored in FOPERATION on each row.
   */
  private static String setOperation(boolean override) {
    String operation;
    if (override) {
      operation = "UPDATE";
    } else {
      operation = "INSERT";
    }
    return operation;
  }

  /**
   * Same row building as saveMainContents, but the rows go to T_ISCB_DTS_IMP_RRS2 for the
   * dependency list of the bill.
   */
  public static void saveRefContents(long billId, List<DynamicObject> entries, boolean override) {
    // 包括方案、流程引用的方案资源

    if (entries.isEmpty()) {
      return;
    }

    String operation = setOperation(override);
    List<Object[]> allParams = new ArrayList<>(entries.size());
    for (int i = 0; i < entries.size(); i++) {
      DynamicObject entry = entries.get(i);

      if (entry.getDataEntityType().getName().equals("main_resources")) {

        Object[] params = new Object[12];


        params[0] = billId;
        params[1] = IDService.get().genLongId();
        // FSEQ numbers rows within this table from 1, independently of the main rows.
        params[2] = i + 1;
        params[3] = operation;
        params[4] = entry.getString("main_res_name");
        params[5] = entry.getString("main_res_number");
        params[6] = D.t(entry.get("main_res_time"));
        String entity = entry.getString("main_res_type");
        String pk = D.s(entry.get("main_res_pk"));
        params[7] = SolutionUtil.getLocalTime(entity, pk);
        params[8] = "READY";
        params[9] = entry.getString("main_res_content_tag");
        params[10] = pk;
        params[11] = EntityMetadataCache.getDataEntityType(entity).getDisplayName() + "("
            + entity + ")";
        allParams.add(params);
      } else {

        Object[] params = new Object[12];

        params[0] = billId;
        params[1] = IDService.get().genLongId();
        params[2] = i + 1;
        params[3] = operation;
        params[4] = entry.getString("ref_res_name");
        params[5] = entry.getString("ref_res_number");
        params[6] = D.t(entry.get("ref_res_time"));
        String entity = entry.getString("ref_res_type");
        String pk = D.s(entry.get("ref_res_pk"));
        params[7] = SolutionUtil.getLocalTime(entity, pk);
        params[8] = "READY";
        params[9] = entry.getString("ref_res_content_tag");
        params[10] = pk;
        params[11] = EntityMetadataCache.getDataEntityType(entity).getDisplayName() + "("
            + entity + ")";
        allParams.add(params);
      }
    }

    // Column and parameter order here must stay aligned with the twelve slots filled above.
    String sql =
        "INSERT INTO T_ISCB_DTS_IMP_RRS2(FID,FENTRYID, FSEQ, FOPERATION,FNAME,FNUMBER,FRES_TIME,FLOCAL_TIME,FSTATE,"
            + "    FCONTENT,FRES_PK,FTYPE)" + "VALUES(?,?,?,?,     ?,?,?,?,    ?,?,?,?)";

    DB.executeBatch(DBRoute.of("ISCB"), sql, allParams);
  }

}
