package kd.bos.message.api;

import java.util.List;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的短信消息体 kd.bos.message.api.ShortMessageInfo：接收手机号和内容。 */
public class ShortMessageInfo {

    private List<String> phone;
    private String message;

    public List<String> getPhone() {
        return phone;
    }

    public void setPhone(List<String> phone) {
        this.phone = phone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ShortMessageInfo{phone=" + phone + ", message=" + message + "}";
    }
}
