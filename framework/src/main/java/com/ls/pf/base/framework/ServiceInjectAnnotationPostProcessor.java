/*
 * Adds the Inject annotation to the types Spring's autowiring post-processor looks for, so members
 * marked with it are injected like @Autowired ones.
 */
package com.ls.pf.base.framework;

import java.lang.reflect.Field;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;

public class ServiceInjectAnnotationPostProcessor extends AutowiredAnnotationBeanPostProcessor {

	
	private final static Logger logger = LoggerFactory.getLogger(ServiceInjectAnnotationPostProcessor.class);


	public ServiceInjectAnnotationPostProcessor() {
		super();
		 try {
			// Reads the parent's private annotation-type set reflectively and adds to it in place.
			// If the field or the class cannot be found, the error is logged and the processor
			// keeps only the default annotations.
			Field f=AutowiredAnnotationBeanPostProcessor.class.getDeclaredField("autowiredAnnotationTypes");
            f.setAccessible(true);
            Set autowiredAnnotationTypes=(Set)f.get(this);
	        autowiredAnnotationTypes.add(Class.forName("com.ls.pf.base.api.framework.Inject"));
		} catch (Throwable e) {
		  logger.error("ServiceInjectAnnotationPostProcessor add com.ls.pf.base.api.framework.Inject", e);
		}
       
	}

	

}
