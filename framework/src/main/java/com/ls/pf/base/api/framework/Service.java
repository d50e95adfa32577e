/*
 * Marks a class as a module service bean. value gives the service name, and listing APPLICATION in
 * target also shares the bean with other modules as an OSGi service.
 */
package com.ls.pf.base.api.framework;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记模块服务Bean; target含APPLICATION时作为OSGi服务在模块间共享
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Service {
	/** 服务名,为空时用Bean名 */
	String value() default "";

	/**
	 * Empty by default, which leaves the bean unshared.
	 */
	ServiceType[] target() default {};
}
