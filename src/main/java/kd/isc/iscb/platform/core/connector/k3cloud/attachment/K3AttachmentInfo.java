/*
 * Read-only pair of an attachment record's FID and FFileId, built from rows of a remote attachment
 * query.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.attachment;

public class K3AttachmentInfo {

    private String fid;
    private String fileid;

    public K3AttachmentInfo(String fid, String fileid) {
        this.fid = fid;
        this.fileid = fileid;
    }

    public String getFid() {
        return fid;
    }

    public String getFileid() {
        return fileid;
    }
}
