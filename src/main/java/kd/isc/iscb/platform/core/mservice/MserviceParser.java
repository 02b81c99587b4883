/*
 * Registers microservice methods as isc_apic_mservice records by reflecting over a service factory
 * class. parseAndSave loads the factory and picks its first non-empty static Map whose keys look
 * like service names. It then loads each mapped implementation class and keeps only the methods
 * whose parameter and return types appear in translateMap. Each kept method gets a number of the
 * form serviceName_methodName. Numbers that already exist are skipped, and each other method
 * becomes a new record with base info, one input row per parameter and at most one output row. The
 * shared Result counts total, saved and skipped methods, and the first exception ends the run and
 * is stored in it.
 */
package kd.isc.iscb.platform.core.mservice;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class MserviceParser {
	private static Log logger = LogFactory.getLog(MserviceParser.class);

	/**
	 * Lookup is by exact class, so a parameter typed ArrayList, HashMap or String[] is not found
	 * and its method is skipped; only the types listed here can be described.
	 */
	private static final Map<Class<?>, String> translateMap = new HashMap<>();
	static {
		translateMap.put(String.class, "string");
		translateMap.put(Boolean.class, "boolean");
		translateMap.put(boolean.class, "boolean");
		translateMap.put(Long.class, "long");
		translateMap.put(long.class, "long");
		translateMap.put(Integer.class, "int");
		translateMap.put(int.class, "int");
		translateMap.put(BigDecimal.class, "decimal");
		translateMap.put(Timestamp.class, "datetime");
		translateMap.put(Double.class, "double");
		translateMap.put(double.class, "double");
		translateMap.put(List.class, "ENTRIES");
		translateMap.put(Map.class, "STRUCT");
		translateMap.put(Object[].class, "ARRAY");
		translateMap.put(Object.class, "Object");
	}

	/**
	 * Records saved before a later step throws stay saved; the exception only ends the loops and
	 * marks the result failed, and parseAndSave itself does not throw.
	 */
	public static Result parseAndSave(String serviceType, String appId, String serviceFactory) {
		Result result = new Result();
		try {
			Map<String, String> serviceMap = getServiceMap(serviceFactory);
			for (Map.Entry<String, String> entry : serviceMap.entrySet()) {

				String serviceName = entry.getKey();
				List<Method> methods = getServiceMethods(serviceName, serviceMap, result);
				for (Method method : methods) {
					handle(serviceType, appId, serviceFactory, serviceName, method, result);
				}
			}
		} catch (Exception e) {
			result.setError(e);
		}
		return result;
	}

	private static void handle(String serviceType, String appId, String serviceFactory, String serviceName, Method method, Result result) {
		// Overloaded methods share one number, e.g. XService.get(String) and XService.get(long)
		// both give XService_get, so whichever is met first is saved and the other is counted as
		// ignored.
		String number = serviceName + '_' + method.getName();
		if (QueryServiceHelper.exists("isc_apic_mservice", new QFilter[]{new QFilter("number", "=", number)})) {
			result.incignoreCount();
		} else {
			insertMservice(serviceType, appId, serviceFactory, serviceName, method, result, number);
		}
	}

	private static void insertMservice(String serviceType, String appId, String serviceFactory, String serviceName, Method method, Result result, String number) {
		DynamicObject service = BusinessDataServiceHelper.newDynamicObject("isc_apic_mservice");
		setBaseInfo(serviceType, appId, serviceFactory, serviceName, service, method.getName(), number);
		setInputs(method, service);
		setOutputs(method, service);
		// The record is saved before the success count rises, so a save that throws leaves the
		// count unchanged.
		SaveServiceHelper.save(new DynamicObject[]{service});
		result.incSuccessCount();
	}

	private static List<Method> getServiceMethods(String serviceName, Map<String, String> serviceMap, Result result) {
		List<Method> methodList = new ArrayList<>(10);

		Class<?> serviceImpl = findSeriveImplClass(serviceName, serviceMap);
		if (serviceImpl != null) {
			// getDeclaredMethods returns private and static methods too but no inherited ones, so
			// only methods declared on the implementation class itself are candidates.
			Method[] declaredMethods = serviceImpl.getDeclaredMethods();
			for (Method declaredMethod : declaredMethods) {
				if (hasUnknownType(declaredMethod)) {
					continue;
				}
				methodList.add(declaredMethod);
				// total counts only translatable methods, so when no error occurs it equals the
				// success count plus the ignore count.
				result.incTotal();
			}
		}
		return methodList;
	}

	private static Class<?> findSeriveImplClass(String serviceName, Map<String, String> serviceMap) {
		Class<?> serviceImpl = null;
		try {
			// A missing class is logged and gives null, so that service contributes no methods
			// instead of failing the run.
			serviceImpl = Class.forName(serviceMap.get(serviceName));
		} catch (ClassNotFoundException ignore) {
			logger.info("微服务:" + serviceName + "实现类找不到。");
		}
		return serviceImpl;
	}

	/**
	 * method参数或返回类型不可译时返回true
	 */
	private static boolean hasUnknownType(Method declaredMethod) {
		for (Class<?> parameterType : declaredMethod.getParameterTypes()) {
			if (!translateMap.containsKey(parameterType)) {
				return true;
			}
		}
		Class<?> returnType = declaredMethod.getReturnType();
		// A void method needs no return mapping, so only its parameters decide.
		if (void.class.isAssignableFrom(returnType)) {
			return false;
		} else {
			return !translateMap.containsKey(returnType);
		}
	}

	private static Map<String, String> getServiceMap(String serviceFactory) {

		Class<?> aClass = getServiceClass(serviceFactory);

		// Only fields declared on the factory class itself are searched, not those of its
		// superclasses.
		Field[] declaredFields = aClass.getDeclaredFields();
		Map<String, String> serviceMap = getServiceMap(declaredFields);
		if (serviceMap != null) {
			return serviceMap;
		}
		// Reached when no static Map field on the factory holds a key that looks like a service
		// name.
		throw new IllegalArgumentException(String.format(ResManager.loadKDString("根据%s无法找到对应存储微服务的map", "MserviceParser_3", "isc-iscb-platform-core", new Object[0]), serviceFactory));
	}

	private static Map<String, String> getServiceMap(Field[] declaredFields) {
		for (Field field : declaredFields) {
			// The first qualifying field in the order reflection returns them wins; later maps are
			// not examined.
			if (isStaticMap(field)) {
				Map map = findServiceMap(field);
				if (map != null) {
					return map;
				}
			}
		}
		return null;
	}

	private static boolean isStaticMap(Field field) {
		return Map.class.isAssignableFrom(field.getType())
				&& Modifier.isStatic(field.getModifiers());
	}

	private static Map findServiceMap(Field field) {
		try {
			// setAccessible allows a private field to be read, and get(null) is valid because
			// isStaticMap has already required the field to be static.
			field.setAccessible(true);
			Map map = (Map) field.get(null);
			// A map qualifies as soon as any one key, as a string, contains "service" in any case;
			// e.g. key UserService lowercases to userservice and matches, while a map keyed only
			// by timeout is rejected.
			if (!CollectionUtils.isEmpty(map)) {
				for (Object key : map.keySet()) {
					String serviceName = D.s(key);
					if (isServiceMap(serviceName)) {
						return map;
					}
				}
			}
			return null;
		} catch (IllegalAccessException e) {
			throw D.e(e);
		}
	}

	private static boolean isServiceMap(String serviceName) {
		return serviceName != null && serviceName.toLowerCase(Locale.ENGLISH).contains("service");
	}

	private static Class<?> getServiceClass(String serviceFactory) {
		try {
			Class<?> aClass = Class.forName(serviceFactory);
			return aClass;
		} catch (ClassNotFoundException e) {
			throw new IscBizException(ResManager.loadKDString("找不到该微服务工厂类:", "MserviceParser_2", "isc-iscb-platform-core", new Object[0]), e);
		}
	}

	private static void setBaseInfo(String serviceType, String appId, String serviceFactory, String serviceName, DynamicObject service, String methodName, String number) {
		service.set("number", number);
		service.set("name", number);
		service.set("service_name", serviceName);
		service.set("method", methodName);
		// New records are stored with enable set to 0 and the current user as creator.
		service.set("enable", 0);
		service.set("creator", RequestContext.get().getCurrUserId());
		// The ServiceTag is built, and the factory validated, once per inserted record. An invalid
		// factory therefore fails at the first insert, while a run where every method already
		// exists never validates it.
		ServiceTag tag = parseServiceFactory(serviceType, appId, serviceFactory);
		service.set("service_type", tag.getServiceType());
		service.set("cloudid", tag.getCloudId());
		service.set("appid", tag.getAppId());
	}

	private static ServiceTag parseServiceFactory(String serviceType, String appId, String serviceFactory) {
		return new ServiceTag(serviceType, appId, serviceFactory);
	}

	private static void setInputs(Method method, DynamicObject service) {
		DynamicObjectCollection inputsEntry = service.getDynamicObjectCollection("inputs");
		inputsEntry.clear();
		for (Parameter parameter : method.getParameters()) {
			DynamicObject inputItem = inputsEntry.addNew();
			// Names come from reflection, which yields arg0, arg1 and so on unless the class was
			// compiled with parameter names kept.
			inputItem.set("input_field", parameter.getName());
			// The lookup finds a type for every parameter because hasUnknownType has already
			// rejected methods with untranslatable parameters.
			inputItem.set("input_data_type", translateMap.get(parameter.getType()));
		}
	}

	private static void setOutputs(Method method, DynamicObject service) {
		Class<?> returnType = method.getReturnType();
		if (void.class.isAssignableFrom(returnType)) {
			return;
		}
		DynamicObjectCollection outputsEntry = service.getDynamicObjectCollection("outputs");
		// Clearing first leaves exactly one output row.
		outputsEntry.clear();
		DynamicObject outputItem = outputsEntry.addNew();
		// The single output row is always named result; its type comes from translateMap.
		outputItem.set("output_field", "result");
		outputItem.set("output_data_type", translateMap.get(returnType));
	}


}
