package kd.bos.util;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.util.FileNameUtils，拼出文件服务里附件、图片的存放路径。 */
public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId, Object id, String fileName) {
        return path(tenantId, accountId, "attachments", appId, formId, id, fileName);
    }

    public static String getImageFileName(String tenantId, String accountId, String appId, String formId, Object id, String fileName) {
        return path(tenantId, accountId, "images", appId, formId, id, fileName);
    }

    private static String path(String tenantId, String accountId, String kind, String appId, String formId, Object id, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + kind + "/" + appId + "/" + formId + "/" + id + "/" + fileName;
    }
}
