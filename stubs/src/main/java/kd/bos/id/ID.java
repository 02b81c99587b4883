package kd.bos.id;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.id.ID，主键生成的静态入口。 */
public final class ID {

    private ID() {
    }

    public static long genLongId() {
        return IDService.get().genLongId();
    }
}
