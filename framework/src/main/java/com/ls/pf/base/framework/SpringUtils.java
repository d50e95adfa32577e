/*
 * Helpers that unwrap Spring AOP proxies, check which ServiceType values a bean's @Service
 * annotation targets, and look up a bundle through BundleConfigManager by context path.
 */
package com.ls.pf.base.framework;

import com.ls.pf.base.api.framework.Service;
import com.ls.pf.base.api.framework.ServiceType;
import com.ls.pf.base.framework.listener.BundleConfigManager;

import org.osgi.framework.Bundle;
import org.springframework.aop.framework.Advised;

public class SpringUtils {


    /**
     * Follows Advised target sources recursively until a non-proxy object is reached. If getting a
     * target throws, the exception is printed and the object reached so far is returned.
     */
    public static Object getUserTarget(Object bean) {
        try {
            if(!(bean instanceof Advised)){
                return bean;
            }
            Advised advised = (Advised) bean;
            bean = advised.getTargetSource().getTarget();
            return getUserTarget(bean);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }


    public static boolean isHasServiceType(Object bean,ServiceType serviceType){
        bean=getUserTarget(bean);
        Service ann =  bean.getClass().getAnnotation(Service.class);
        for(ServiceType typ:ann.target()){
               if(typ.equals(serviceType)){
                   return true;
               }
        }
        return false;
    }

    public static Bundle getBundleByContextPath(String contextPath) {
      return BundleConfigManager.getBundleByContextPath(contextPath);
    }
}
