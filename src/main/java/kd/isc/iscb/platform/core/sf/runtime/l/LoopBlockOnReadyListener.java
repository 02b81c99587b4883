/*
 * Checks the list that a loop block will iterate over before the block starts. The variable named
 * by the constructor argument must hold a non-null typed array of at most 100 elements, otherwise
 * a business exception stops the flow.
 */
package kd.isc.iscb.platform.core.sf.runtime.l;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.TypedArray;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class LoopBlockOnReadyListener implements Listener {

    private String spiltVar;

    public LoopBlockOnReadyListener(String spiltVar) {
        this.spiltVar = spiltVar;
    }

    @Override
    public void execute(Execution e) {
        TypedArray array = (TypedArray) e.get(this.spiltVar);
        if (array == null)
            throw new IscBizException(String.format(ResManager.loadKDString("循环变量%s值是null，未初始化成列表。",
                    "LoopBlockOnReadyListener_3", "isc-iscb-platform-core", new Object[0]), spiltVar));

        // A list of exactly 100 elements still passes; 101 elements fail.
        if (array.size() > 100) {
            throw new IscBizException(ResManager.loadKDString("循环变量长度最大允许100，将变量拆成多组长度小于100的列表调用循环块",
                    "LoopBlockOnReadyListener_2", "isc-iscb-platform-core", new Object[0]));
        }
    }
}
