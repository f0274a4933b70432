/*
 * Maps a service's simple name to a class name and builds a new instance of that class by
 * reflection on every lookup. The typed overload derives the name from the class and delegates to
 * the string overload. An unknown name, or a class that cannot be loaded or instantiated, ends in
 * a RuntimeException carrying a localized "not found" message.
 */
package kd.tsc.tsrbs.business;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * java端的服务工厂
 */
@Deprecated
public class ServiceFactory {

    private static final Log LOGGER = LogFactory.getLog(ServiceFactory.class);

    /**
     * Keys are simple class names and values are fully qualified names; it is filled once in the
     * static block and only read afterwards.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>(16);

    static {
        SERVICE_MAP.put("CoordinationMsgDomainService", "kd.tsc.tsrbs.business.domain.service.CoordinationMsgDomainService");
        SERVICE_MAP.put("CoordinationTaskDomainService", "kd.tsc.tsrbs.business.domain.service.CoordinationTaskDomainService");
        SERVICE_MAP.put("CoordSubscriberDomainService", "kd.tsc.tsrbs.business.domain.service.CoordSubscriberDomainService");
        SERVICE_MAP.put("CoordTaskLogDomainService", "kd.tsc.tsrbs.business.domain.service.CoordTaskLogDomainService");
        SERVICE_MAP.put("CoordinationValidatorDomainService", "kd.tsc.tsrbs.business.domain.service.CoordinationValidatorDomainService");
        SERVICE_MAP.put("CoordPublisherDomainService", "kd.tsc.tsrbs.business.domain.service.CoordPublisherDomainService");
        SERVICE_MAP.put("CoordinationApplicationService", "kd.tsc.tsrbs.business.application.CoordinationApplicationService");
    }

    /**
     * 根据显式的服务名获取指定class的服务实现
     * @param clazz
     * @param <T>
     * @return 服务对应的实现类
     */
    public static <T> T getService(Class<T> clazz) {
        // The lookup key is clazz.getSimpleName(), so the class's simple name must equal a key in
        // SERVICE_MAP; the cast is unchecked, so a mapping to an unrelated type fails only where
        // the caller uses the result.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 根据显式的服务名获取指定的服务实现
     * @param serviceName
     * @return
     */
    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            // An unmapped name fails here without logging, before any reflection is attempted.
            throw new RuntimeException(String.format(Locale.ROOT, ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "tsc-tsrbs-business", new Object[0]), serviceName));
        }

        try {
            Class<?> cla = Class.forName(className);
            // Nothing is cached, so each call yields a fresh instance built through the
            // no-argument constructor; a missing or inaccessible constructor is logged and
            // rethrown below.
            return cla.newInstance();
        } catch (Exception exception) {
            LOGGER.error("tsrbs.ServiceFactory.getService error ", exception);
            throw new RuntimeException(String.format(Locale.ROOT, ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "tsc-tsrbs-business", new Object[0]), serviceName), exception);
        }
    }

}
