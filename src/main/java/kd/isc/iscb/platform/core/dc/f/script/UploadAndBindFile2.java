/*
 * Variant registered as uploadAndBindFile2 that returns the url, id and uid map instead of TRUE.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

public class UploadAndBindFile2
  extends UploadAndBindFile
{
  public String name()
  {
    return "uploadAndBindFile2";
  }
  
  public Object call(ScriptContext ctx, Object[] args)
  {
    return FileUtil.uploadAndBindFile(name(), args);
  }
}
