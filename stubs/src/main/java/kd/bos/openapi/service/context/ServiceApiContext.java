package kd.bos.openapi.service.context;

import kd.bos.openapi.api.model.OpenApiRequest;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.openapi.service.context.ServiceApiContext，当前线程正在处理的 OpenAPI 2.0 请求。 */
public class ServiceApiContext {

    private static final ThreadLocal<OpenApiRequest<?>> REQUEST = new ThreadLocal<OpenApiRequest<?>>();

    @SuppressWarnings("unchecked")
    public static <T> OpenApiRequest<T> getRequest() {
        return (OpenApiRequest<T>) REQUEST.get();
    }

    public static void setRequest(OpenApiRequest<?> request) {
        REQUEST.set(request);
    }

    public static void removeRequest() {
        REQUEST.remove();
    }
}
