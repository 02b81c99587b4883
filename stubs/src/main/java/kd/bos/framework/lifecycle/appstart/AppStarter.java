package kd.bos.framework.lifecycle.appstart;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的应用启动接口 kd.bos.framework.lifecycle.appstart.AppStarter，宿主启动时调用 start()。 */
public interface AppStarter {

    void start();
}
