package kd.bos.bill;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.bill.OperationStatus，表单打开时的状态（新增、编辑、查看）。 */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
