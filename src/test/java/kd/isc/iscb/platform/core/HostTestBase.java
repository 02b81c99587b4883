/*
 * Boots the host through HostLauncher once per test class, before any test of a subclass runs.
 */
package kd.isc.iscb.platform.core;

import org.junit.jupiter.api.BeforeAll;

import kd.bos.boot.HostLauncher;

/**
 * 测试在替身宿主上运行：宿主库建表、当前线程的请求上下文、插件的 AppStarter（一次）。
 */
public abstract class HostTestBase {

    @BeforeAll
    static void bootHost() throws Exception {
        HostLauncher.boot();
    }
}
