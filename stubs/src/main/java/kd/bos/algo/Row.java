package kd.bos.algo;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.algo.Row，数据集的一行，按字段名取值。 */
public interface Row {

    Object get(String field);
}
