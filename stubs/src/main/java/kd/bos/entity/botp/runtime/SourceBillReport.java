package kd.bos.entity.botp.runtime;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.botp.runtime.SourceBillReport，下推时一张源单的结果。 */
public class SourceBillReport {

    private final Object billId;
    private final String billNo;
    private final boolean success;
    private final String failMessage;

    public SourceBillReport(Object billId, String billNo, boolean success, String failMessage) {
        this.billId = billId;
        this.billNo = billNo;
        this.success = success;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
