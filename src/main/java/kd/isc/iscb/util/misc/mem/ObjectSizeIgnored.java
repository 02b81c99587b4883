package kd.isc.iscb.util.misc.mem;

/**
 * 标记接口：估算缓存占用内存时不计入实现了本接口的对象（如长期驻留的配置、元数据）。
 */
public interface ObjectSizeIgnored {
}
