/*
 * Helpers for solution resources. One downloads a remote logo, either directly from a file server
 * or through the public resource service, and re-uploads it to the image file service. Another
 * resolves solution resources to whitelist entries. A third looks up one resource row of a
 * solution by solution number and resource key. The remaining two resolve the file server address
 * and strip a fixed set of fields from records.
 */
package kd.isc.iscb.platform.core.solution;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.license.IscWhiteListUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

public class SolutionResourceUtil {

    private static final Log LOGGER = LogFactory.getLog(SolutionResourceUtil.class);

    /**
     * Returns the image service URL. The upload name is the text after the last '/', cut at the
     * first '&'. For example, "a/b/logo.png&v=2" gives "logo.png". The stored path embeds the
     * tenant, the account and a new long id.
     */
    public static String uploadLogoToFileServer(String logoPath) {
        int lastSlash = logoPath.lastIndexOf('/');
        String simpleName = logoPath.substring(lastSlash + 1);
        int ampIndex = simpleName.indexOf('&');
        simpleName = ampIndex == -1 ? simpleName : simpleName.substring(0, ampIndex);

        long randId = IDService.get().genLongId();
        String path = FileNameUtils.getImageFileName(RequestContext.get().getTenantId(), RequestContext.get()
                .getAccountId(), "iscb", "isc_solution_center_m", randId, simpleName);

        InputStream in = null;
        try {
            in = getInputStream(logoPath);
            FileItem fileItem = new FileItem(simpleName, path, in);
            fileItem.setCreateNewFileWhenExists(true);
            String urlLogo = FileServiceFactory.getImageFileService().upload(fileItem);
            LOGGER.info("upload image " + simpleName + " success. path: " + path + "; urlLogo: " + urlLogo);
            return urlLogo;
        } finally {
            // The source stream is closed even when the upload throws.
            DbUtil.close(in);
        }
    }

    private static InputStream getInputStream(String logoPath) {
        // The tenant property chooses the source: the value "fileserver" means an HTTP GET on the
        // file server address with the logo path appended; any other value, or no value, downloads
        // through the public resource service with the path as a parameter.
        if ("fileserver"
                .equals(SystemPropertyUtils.getProptyByTenant("isc.retrieve.image.type", RequestContext.get().getTenantId()))) {
            String fileServer = getFileServer();

            String urlCloud = String.format("%s%s", fileServer, logoPath);

            return NetUtil.httpAccess(urlCloud, "GET", new byte[0], "image/jpg", null, NetUtil.TIMEOUT);
        } else {
            Map<String, Object> params = new LinkedHashMap<>(2);
            params.put("path", logoPath);
            return PublicResourceUtil.downloadImage("kapi/v2/kdec/iscb/download/image", params);
        }
    }

    /**
     * Prefers the fileserver value from the public app info. An empty or missing value falls back
     * to the system property, which may itself be null.
     */
    public static String getFileServer() {
        Map<String, Object> appInfo = PublicResourceUtil.getAppInfo();
        String fileserver = D.s(appInfo.get("fileserver"));
        if (StringUtils.isNotEmpty(fileserver)) {
            return fileserver;
        }
        return System.getProperty("solution.resource.fileserver");
    }

    /**
     * Removes the creator, modifier and deployed flag from the record in place.
     */
    public static void removeUnnecessaryFields(Map<String, Object> data) {
        data.remove("creator");
        data.remove("modifier");
        data.remove("is_deployed");
    }

    /**
     * For each entry, the stored JSON content of the resource is parsed and rebuilt as an object
     * by the conversion named in the row's type column. That object is then turned into one
     * whitelist entry. Output order follows input order. A type name that is not a constant of the
     * conversion enum makes valueOf throw IllegalArgumentException.
     */
    public static List<Map<String, String>> buildWhitelist(List<Map<String, Object>> resources) {
        List<Map<String, String>> whitelist = new ArrayList<>(resources.size());
        for (Map<String, Object> res : resources) {
            String solutionNumber = D.s(res.get("solutionNumber"));
            String resourceId = D.s(res.get("resourceId"));

            Map<String, Object> resRow = querySolutionResource(solutionNumber, resourceId, true);
            Map<String, Object> data = (Map<String, Object>) Json.toObject(D.s(resRow.get("fcontent_tag")));

            ResourceToObjectConversion type = ResourceToObjectConversion.valueOf(D.s(resRow.get("ftype")));
            DynamicObject obj = type.map2Object(data, solutionNumber);
            Map<String, String> whitelistInfo = IscWhiteListUtil.getWhiteListInfo(obj);
            whitelist.add(whitelistInfo);
        }
        return whitelist;
    }

    /**
     * Searches both resource tables of the solution whose number matches. The content column is
     * selected only when requested, because it is needed only for parsing.
     */
    public static Map<String, Object> querySolutionResource(String solutionNumber, String resPk, boolean
            withJsonContent) {
        Connection cn = TX.getConnection("ISCB", false);
        String selectField = "r.fname, r.ftype";
        if (withJsonContent) {
            selectField += ", r.fcontent_tag";
        }

        try {
            // Each half of the union binds the solution number and then the resource key, which is
            // why four values are passed in that order. UNION also removes identical rows found in
            // both tables.
            String sql = " select " + selectField +
                    " from t_isc_solution_mr r " +
                    " where       r.fid=( select fid from t_isc_solution_center where fnumber = ?)  " +
                    " and r.fres_pk = ? " +
                    "union  " +
                    " select " + selectField +
                    " from t_isc_solution_rr r " +
                    " where       r.fid=( select fid from t_isc_solution_center where fnumber = ?)  " +
                    " and r.fres_pk = ?";
            DataRow row = DbUtil.executeRow(
                    cn,
                    sql,
                    Arrays.asList(solutionNumber, resPk, solutionNumber, resPk),
                    Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR)
            );
            return row.toMap();
        } finally {
            // The connection is closed whether or not the query succeeds.
            DbUtil.close(cn);
        }
    }
}
