/*
 * Groups the data-file script functions into one toolkit by registering each of them in the
 * constructor. As a function itself it does nothing: call returns null and isFor returns false.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

public class DataFileToolKit extends AbstractToolKit implements NativeFunction {
    /**
     * Eleven functions are registered here, including createJob and attach.
     */
    public DataFileToolKit() {
        register(new CreateDataFileJobFnc());
        register(new AttachFileFnc());
        register(new StartDataFileJobFnc());
        register(new GetFileBytesFnc());
        register(new UploadFileFnc());
        register(new UploadAndBindFile());
        register(new UploadAndBindFile2());
        register(new UploadAndBindFile3());
        register(new UploadAndBind());
        register(new UploadFile());
        register(new GetJobStateFnc());

    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        return null;
    }

    public boolean isFor(Object object) {
        return false;
    }

}
