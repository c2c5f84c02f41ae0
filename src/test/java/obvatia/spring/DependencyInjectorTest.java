package obvatia.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.annotation.PostConstruct;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;

/** The server's beans reach each other through plain fields, in cycles and through the transaction proxies. */
class DependencyInjectorTest {

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@interface Wrapped {
	}

	@Aspect
	static class Wrapper {
		@Around("@annotation(obvatia.spring.DependencyInjectorTest.Wrapped)")
		public Object around(ProceedingJoinPoint p) throws Throwable {
			return "wrapped " + p.proceed();
		}
	}

	static class Manager {
		private Service service;
		private Worker worker;
		private String notABean;
		private boolean serviceSetAtPostConstruct;

		@PostConstruct
		void init() {
			serviceSetAtPostConstruct = service != null;
		}
	}

	static class Service {
		private Manager manager;

		@Wrapped
		public String name() {
			return "service";
		}
	}

	static class Worker {
		private Manager manager;
	}

	@Configuration
	@EnableAspectJAutoProxy
	@Import(DependencyInjector.class)
	static class Config {
		@Bean
		Wrapper wrapper() {
			return new Wrapper();
		}

		@Bean
		Manager manager() {
			return new Manager();
		}

		@Bean
		Service service() {
			return new Service();
		}

		@Bean
		@Scope("prototype")
		Worker worker() {
			return new Worker();
		}
	}

	@Test
	void fillsCyclicFieldsWithTheProxiesAndLeavesOthersAlone() {
		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Config.class)) {
			Manager manager = ctx.getBean(Manager.class);
			Service proxy = ctx.getBean(Service.class);
			Service target = (Service) AopProxyUtils.getSingletonTarget(proxy);

			assertSame(proxy, manager.service);
			assertEquals("wrapped service", manager.service.name());
			assertSame(manager, target.manager);
			assertSame(manager, manager.worker.manager);
			assertSame(manager, ctx.getBean(Worker.class).manager);
			assertNull(manager.notABean);
			assertTrue(manager.serviceSetAtPostConstruct);
		}
	}
}
