package obvatia.spring;

import java.beans.Introspector;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

/**
 * Wires the server's beans. Their collaborators are plain fields (a PD..., a service, a cache) with
 * no annotation, and they refer to each other in cycles, so the fields are filled here once all
 * singletons exist: every still-empty field of an obvatia bean whose type is a bean gets that bean
 * (by type; among several, the one named like the field or the type). Beans made later (prototype
 * beans) are wired as they are created. postInjectCyclicDependencies repeats the pass, for the beans
 * that the server's start creates.
 */
@Component
public class DependencyInjector implements BeanPostProcessor, BeanFactoryAware, SmartInitializingSingleton {

	private static final Logger log = LogManager.getLogger();
	private static final String OWN_PACKAGE = "obvatia.";

	private ConfigurableListableBeanFactory beanFactory;
	private volatile boolean singletonsReady;

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
	}

	@Override
	public void afterSingletonsInstantiated() {
		singletonsReady = true;
		injectAll();
	}

	/** Fills the empty bean fields of all singleton beans of the server. */
	public void postInjectCyclicDependencies() {
		injectAll();
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		if (singletonsReady && bean.getClass().getName().startsWith(OWN_PACKAGE)) {
			inject(bean);
		}
		return bean;
	}

	private void injectAll() {
		for (String name : beanFactory.getBeanDefinitionNames()) {
			if (!beanFactory.containsSingleton(name)) continue;
			Object bean = beanFactory.getSingleton(name);
			if (bean != null) inject(bean);
		}
	}

	/** Fills the empty bean fields of the object (the target, when it is a proxy). */
	public void inject(Object bean) {
		Object target = AopProxyUtils.getSingletonTarget(bean);
		while (target != null) {
			bean = target;
			target = AopProxyUtils.getSingletonTarget(bean);
		}
		if (!bean.getClass().getName().startsWith(OWN_PACKAGE)) return;
		for (Class<?> c = bean.getClass(); c != null && c.getName().startsWith(OWN_PACKAGE); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				injectField(bean, f);
			}
		}
	}

	private void injectField(Object bean, Field f) {
		Class<?> type = f.getType();
		if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) || type.isPrimitive() || type.isArray()
				|| !type.getName().startsWith(OWN_PACKAGE)) {
			return;
		}
		try {
			f.setAccessible(true);
			if (f.get(bean) != null) return;
			Object value = findBean(type, f.getName());
			if (value != null && value != bean) f.set(bean, value);
		} catch (ReflectiveOperationException | RuntimeException e) {
			log.warn("Cannot inject {}.{}: {}", bean.getClass().getName(), f.getName(), e.getMessage());
		}
	}

	private Object findBean(Class<?> type, String fieldName) {
		String[] names = beanFactory.getBeanNamesForType(type, true, false);
		if (names.length == 0) return null;
		String name = names[0];
		if (names.length > 1) {
			String typeName = Introspector.decapitalize(type.getSimpleName());
			name = Arrays.stream(names).filter(n -> n.equals(fieldName)).findFirst()
					.orElse(Arrays.stream(names).filter(n -> n.equals(typeName)).findFirst()
					.orElse(Arrays.stream(names).filter(n -> beanFactory.getBeanDefinition(n).isPrimary()).findFirst().orElse(null)));
			if (name == null) return null;
		}
		return beanFactory.getBean(name);
	}
}
