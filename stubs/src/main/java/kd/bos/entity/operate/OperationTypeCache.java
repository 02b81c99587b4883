package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.operate.OperationTypeCache，宿主预置的操作类型。 */
public class OperationTypeCache {

    private static final OperationTypes ALL;

    static {
        // This stub knows only these fourteen operation types; the Cosmic host defines more, such
        // as donothing.
        List<OperationType> list = new ArrayList<OperationType>();
        list.add(new OperationType("save", "保存", true));
        list.add(new OperationType("submit", "提交", true));
        list.add(new OperationType("unsubmit", "撤销", true));
        list.add(new OperationType("audit", "审核", true));
        list.add(new OperationType("unaudit", "反审核", true));
        list.add(new OperationType("delete", "删除", true));
        list.add(new OperationType("enable", "启用", true));
        list.add(new OperationType("disable", "禁用", true));
        list.add(new OperationType("new", "新增", false));
        list.add(new OperationType("modify", "修改", false));
        list.add(new OperationType("view", "查看", false));
        list.add(new OperationType("copy", "复制", false));
        list.add(new OperationType("refresh", "刷新", false));
        list.add(new OperationType("close", "关闭", false));
        ALL = new OperationTypes(Collections.unmodifiableList(list));
    }

    public static OperationTypes loadAll() {
        return ALL;
    }

    public static boolean isEntityOperation(String opType) {
        for (OperationType t : ALL.getOpTypes()) {
            if (t.getId().equals(opType)) {
                return t.isEntityOperation();
            }
        }
        return false;
    }
}
