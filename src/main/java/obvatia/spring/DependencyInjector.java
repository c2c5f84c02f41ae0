/*
 * Works in two passes. postProcessBeforeInitialization fills each obvatia bean as it is made, and
 * parks by weak reference in incomplete any bean that has a field whose bean is still in creation.
 * afterSingletonsInstantiated then fills every created singleton and retries the parked beans.
 * injectField and findBeanName choose the bean for each field, and a field that is already
 * non-null is never replaced.
 */
package obvatia.spring;

import java.beans.Introspector;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.stereotype.Component;

/**
 * Wires the server's beans. Their collaborators are plain fields (a PD..., a service, a cache) with
 * no annotation: every empty field of an obvatia bean whose type is a bean gets that bean (by type;
 * among several, the one named like the field or the type). A bean is wired as it is made, before
 * its @PostConstruct method runs; a field whose bean is itself still being made (a cycle) is filled
 * once all singletons exist. postInjectCyclicDependencies repeats that pass.
 */
@Component
public class DependencyInjector implements BeanPostProcessor, BeanFactoryAware, SmartInitializingSingleton, PriorityOrdered {

	private static final Logger log = LogManager.getLogger();
	private static final String OWN_PACKAGE = "obvatia.";

	private ConfigurableListableBeanFactory beanFactory;
	/** Beans (prototypes too) with a field left empty because its bean was still being made. */
	private final List<WeakReference<Object>> incomplete = new ArrayList<>();

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
	}

	@Override
	public void afterSingletonsInstantiated() {
		// injectAll runs first. The parked list is copied and cleared under its lock, so a bean
		// that is still incomplete is re-added by inject instead of being lost, and one already
		// garbage-collected is skipped.
		injectAll();
		List<WeakReference<Object>> beans;
		synchronized (incomplete) {
			beans = new ArrayList<>(incomplete);
			incomplete.clear();
		}
		for (WeakReference<Object> ref : beans) {
			Object bean = ref.get();
			if (bean != null) inject(bean);
		}
	}

	/** Fills the empty bean fields of all singleton beans of the server. */
	public void postInjectCyclicDependencies() {
		injectAll();
	}

	@Override
	public int getOrder() {
		// Runs ahead of the post-processor that calls @PostConstruct methods, so fields are set by
		// the time those methods run.
		return Ordered.HIGHEST_PRECEDENCE;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		if (bean.getClass().getName().startsWith(OWN_PACKAGE)) {
			inject(bean);
		}
		return bean;
	}

	private void injectAll() {
		for (String name : beanFactory.getBeanDefinitionNames()) {
			// Skips beans not yet made, such as prototypes and lazy beans, so this pass never
			// creates a bean.
			if (!beanFactory.containsSingleton(name)) continue;
			Object bean = beanFactory.getSingleton(name);
			if (bean != null) inject(bean);
		}
	}

	/** Fills the empty bean fields of the object (the target, when it is a proxy). */
	public void inject(Object bean) {
		// Reflection must write the innermost target's fields, so nested proxies are unwrapped
		// first.
		Object target = AopProxyUtils.getSingletonTarget(bean);
		while (target != null) {
			bean = target;
			target = AopProxyUtils.getSingletonTarget(bean);
		}
		if (!bean.getClass().getName().startsWith(OWN_PACKAGE)) return;
		boolean complete = true;
		// Stops at the first superclass outside obvatia; &= still visits every field after one of
		// them is deferred.
		for (Class<?> c = bean.getClass(); c != null && c.getName().startsWith(OWN_PACKAGE); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				complete &= injectField(bean, f);
			}
		}
		if (!complete) {
			synchronized (incomplete) {
				incomplete.add(new WeakReference<>(bean));
			}
		}
	}

	/** False when the field's bean is still being made and the field stays empty for now. */
	private boolean injectField(Object bean, Field f) {
		Class<?> type = f.getType();
		// a volatile field is state that the bean sets itself (a running service), not a collaborator
		if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) || Modifier.isVolatile(f.getModifiers()) || type.isPrimitive() || type.isArray()
				|| !type.getName().startsWith(OWN_PACKAGE)) {
			return true;
		}
		try {
			f.setAccessible(true);
			// A value set earlier is never overwritten, so repeated passes only fill gaps.
			if (f.get(bean) != null) return true;
			String name = findBeanName(type, f.getName());
			// No unique bean for the type: the field stays null and the bean is not parked, though
			// each injectAll pass looks again.
			if (name == null) return true;
			if (beanFactory.isCurrentlyInCreation(name)) return false;
			Object value = beanFactory.getBean(name);
			if (value != bean) f.set(bean, value);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// A failure is only logged; the bean is not parked for it, but a later injectAll pass
			// tries the field again.
			log.warn("Cannot inject {}.{}: {}", bean.getClass().getName(), f.getName(), e.getMessage());
		}
		return true;
	}

	private String findBeanName(Class<?> type, String fieldName) {
		// true includes prototypes; false keeps lazy beans and factory beans from being
		// initialized just to match the type.
		String[] names = beanFactory.getBeanNamesForType(type, true, false);
		if (names.length == 0) return null;
		String name = names[0];
		if (names.length > 1) {
			String typeName = Introspector.decapitalize(type.getSimpleName());
			// Preference: the field name, then the decapitalized type name, then the primary bean.
			// With beans noteCache and otherCache of type NoteCache, a field named noteCache or
			// one named cache both get noteCache. decapitalize leaves a name that begins with two
			// capitals unchanged.
			name = Arrays.stream(names).filter(n -> n.equals(fieldName)).findFirst()
					.orElse(Arrays.stream(names).filter(n -> n.equals(typeName)).findFirst()
					.orElse(Arrays.stream(names).filter(n -> beanFactory.getBeanDefinition(n).isPrimary()).findFirst().orElse(null)));
			if (name == null) return null;
		}
		return name;
	}
}
