package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dataentity.OperateOption，操作的选项（名称 -> 文本值）。 */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

}
