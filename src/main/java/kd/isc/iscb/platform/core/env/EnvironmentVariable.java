/*
 * Exposes integration environment variables as a script context. Reading a property looks up a
 * VariableCache by its number and fails with an IscBizException naming the missing number. Writes
 * are refused by returning false, and contains checks the same number through
 * CacheableObjectManager.
 */
package kd.isc.iscb.platform.core.env;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.context.Context;

public class EnvironmentVariable implements Context {

    @Override
    public Object get(String property) {
        // An unknown number is an error rather than a null result, so scripts cannot read an
        // unregistered variable silently.
        VariableCache variableCache = VariableCache.getByNumber(property);
        if (variableCache == null){
            throw new IscBizException(String.format(ResManager.loadKDString("集成云环境变量（ISC_ENV）不存在编码为 %s 的变量，请先在集成云环境变量中登记。", "EnvironmentVariable_2", "isc-iscb-platform-core"),property));
        }
        return variableCache.getValue();
    }

    @Override
    public boolean set(String property, Object value) {
        return false;
    }

    @Override
    public boolean contains(String property) {
        return CacheableObjectManager.getByNumber(VariableCache.class, property) != null;
    }

}
