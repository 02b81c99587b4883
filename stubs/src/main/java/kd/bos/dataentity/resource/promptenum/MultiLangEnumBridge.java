package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的枚举多语言桥 MultiLangEnumBridge。 */
public class MultiLangEnumBridge {
    private final String text;
    private final String key;
    private final String project;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }
}
