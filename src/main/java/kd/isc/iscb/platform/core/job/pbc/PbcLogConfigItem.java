/*
 * Holds the cleanup limits of 100000 rows and 1000000000 bytes; the constructor does not read the
 * passed context.
 */
package kd.isc.iscb.platform.core.job.pbc;

import kd.bos.context.RequestContext;

public class PbcLogConfigItem {
    private int maxLogCount = 100000;
    private long maxLogSize = 1000000000;

    public PbcLogConfigItem(RequestContext ctx) {

    }

    public int getMaxLogCount() {
        return maxLogCount;
    }

    public long getMaxLogSize() {
        return maxLogSize;
    }
}
