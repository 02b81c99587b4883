package kd.bos.workflow.engine.msg.info;

import java.util.List;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的消息中心消息体 kd.bos.workflow.engine.msg.info.MessageInfo。 */
public class MessageInfo {

    private Long id;
    private String type;
    private List<Long> userIds;
    private String tag;
    private String title;
    private String content;
    private String contentUrl;
    private String pubaccNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setPubaccNumber(String pubaccNumber) {
        this.pubaccNumber = pubaccNumber;
    }

    @Override
    public String toString() {
        return "MessageInfo{id=" + id + ", type=" + type + ", userIds=" + userIds + ", tag=" + tag + ", title=" + title
                + ", content=" + content + ", contentUrl=" + contentUrl + ", pubacc=" + pubaccNumber + "}";
    }
}
