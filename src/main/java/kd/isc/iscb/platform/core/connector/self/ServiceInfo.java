package kd.isc.iscb.platform.core.connector.self;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.Assert;
import kd.bos.service.lookup.ServiceLookup;
import kd.isc.iscb.platform.core.connector.self.serviceEvent.ServiceEventFactory;
import kd.isc.iscb.platform.core.params.MicroService;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

public class ServiceInfo {

    public static List<Map<String, Object>> getX(String full_name) {
        if(full_name.startsWith("account_event://")) {
            return ServiceEventFactory.create(full_name).getServiceInfo();
        }
        return Collections.singletonList(get(full_name));
    }
    
	/**
	 * Failures while loading the factory or its field are reported as a request to enter the
	 * service by hand. When no entry and method match, a not-found error is thrown.
	 */
	public static Map<String, Object> get(String full_name) {

		MicroService service = parseService(full_name);

		Field serviceMap = null;
		Class<?> factory = null;
		try {
			factory = loadServiceFactory(service);
			serviceMap = getServiceMapField(factory);
		} catch (Exception e) {
			throw new IscBizException(ResManager.loadKDString("暂时无法获取该服务,请手动填写!","ServiceInfo_0", "isc-iscb-platform-core"), e);
		}
		
		try {
			Map<String, String> serviceImpls = (Map<String, String>) serviceMap.get(factory);
			Map<String, Object> meta = initServiceMap(full_name);
			for (Entry<String, String> entry : serviceImpls.entrySet()) {
				if (foundServiceMataInfo(service, meta, entry)) {
					return meta;
				}
			}
		} catch (IllegalArgumentException | IllegalAccessException | ClassNotFoundException e) {
			throw D.e(e);
		}

		throw new IscBizException(String.format(ResManager.loadKDString("未能找到服务%1$s，请检查微服务名是否正确." ,"ServiceInfo_7", "isc-iscb-platform-core"), full_name));
	}



	/**
	 * Returns true for the first declared method with the requested name. Overloads are not told
	 * apart, and the reflection order decides which one is used.
	 */
	private static boolean foundServiceMataInfo(MicroService service, Map<String, Object> meta, Entry<String, String> entry)
			throws ClassNotFoundException {
		if (!entry.getKey().equals(service.getServiceName())) {
			return false;
		}

		Class<?> clazz = Class.forName(entry.getValue());
		Method[] methods = clazz.getDeclaredMethods();

		for (Method m : methods) {
			if (m.getName().equals(service.getMethodName())) {
				meta.put("params", getParameters(m));
				meta.put("returns", getReturns(m));
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("rawtypes")
	private static Field getServiceMapField(Class<?> factory) throws NoSuchFieldException {
		Field serviceMap = factory.getDeclaredField("serviceMap");
		serviceMap.setAccessible(true);
		return serviceMap;
	}

	/**
	 * The "bos" cloud uses the fixed platform factory. Any other cloud builds
	 * kd.<cloudId>.<appId>.servicehelper.ServiceFactory after looking up the appId, so cloud c1
	 * with app a1 gives kd.c1.a1.servicehelper.ServiceFactory.
	 */
	private static Class<?> loadServiceFactory(MicroService service) {
		String cloudId = service.getCloudId();
		String factoryServiceName;
		if ("bos".equals(cloudId)) {
			factoryServiceName = "kd.bos.service.ServiceFactory";
		} else {
			String appId = ServiceLookup.getServiceAppId(service.getAppId());
			factoryServiceName = String.format("kd.%s.%s.servicehelper.ServiceFactory", cloudId, appId);
		}
		Class<?> factory = TypesContainer.getOrRegister(factoryServiceName);
		return factory;
	}

	/**
	 * Indexes are 1-based. The names come from reflection, so they depend on whether parameter
	 * names were kept in the class files.
	 */
	private static List<Map<String, Object>> getParameters(Method method) {
		int count = method.getParameterCount();
		List<Map<String, Object>> list = new ArrayList<>(count);

		Parameter[] parameters = method.getParameters();
		int parametersLength = parameters.length;
		for (int i = 0; i < parametersLength; i++) {
			Parameter p = parameters[i];
			Map<String, Object> item = new TreeMap<>();
			item.put("index", i + 1);
			item.put("name", p.getName());
			item.put("label", ResManager.loadKDString("参数", "ServiceInfo_3", "isc-iscb-platform-core"));
			item.put("data_type", p.getType().getSimpleName());
			list.add(item);
		}

		return list;
	}

	/**
	 * A void or Void return gives an empty list, otherwise one "result" entry.
	 */
	private static List<Map<String, Object>> getReturns(Method method) {
		List<Map<String, Object>> list = new ArrayList<>(1);
		if (method.getReturnType() == void.class || method.getReturnType() == Void.class) {
			return list;
		}

		Map<String, Object> item = new LinkedHashMap<>();
		item.put("index", 1);
		item.put("name", "result");
		item.put("label", ResManager.loadKDString("结果", "ServiceInfo_4", "isc-iscb-platform-core"));
		item.put("data_type", method.getReturnType().getSimpleName());
		list.add(item);
		return list;
	}

	private static Map<String, Object> initServiceMap(String service_name) {
		Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("full_name", service_name);
		// The "name" key holds Hash.mur32 of the full name rather than a readable name.
		meta.put("name", Hash.mur32(service_name));
		meta.put("type", "SERVICE");
		meta.put("title", ResManager.loadKDString("微服务", "ServiceInfo_5", "isc-iscb-platform-core"));
		return meta;
	}
	
	public static MicroService parseService(String service) {
		String fullName = service.substring(service.lastIndexOf('/') + 1);
		String[] args = fullName.split("\\.");
		if (args.length < 3) {
			throw new IllegalArgumentException("微服务参数不正确，//后面应为appId.serviceName.methodName或cloudId.appId.serviceName.methodName的格式!");
		}
		
		int index = fullName.indexOf("@isv");
		
		// "@isv" at position 0 is not treated as an ISV name.
		if(index > 0) {
			return invokeIsvService(fullName, index);
		}
		
		return invokeStandardService(args);
	}

	private static MicroService invokeStandardService(String[] args) {
		if (args.length == 3) {// appId.serviceName.methodName, no cloudId given
			return new MicroService(args[0], args[1], args[2], null);
		}
		return new MicroService(args[0], args[1], args[2], args[3], null);
	}

	private static MicroService invokeIsvService(String fullName, int index) {
		String isv = fullName.substring(0, index + 4);
		String substring = fullName.substring(index + 5);
		String[] isvArgs = substring.split("\\.");
		Assert.isTrue(isvArgs.length >= 3, ResManager.loadKDString("自定义服务参数格式至少3个，包含appID, serviceName, method", "ServiceInfo_6", "isc-iscb-platform-core"));
		return new MicroService(isv, isvArgs[0],isvArgs[1],isvArgs[2],null);
	}

}
