/*
 * Supplies a dynamic proxy for an interface and forwards each call to a target it finds on demand.
 * The target is looked up first as a bean through LocateServiceFactory.getContextBean, and
 * otherwise as an OSGi service in the bundle context. Spring can use the class as a FactoryBean:
 * getObject returns the proxy, and each proxied call goes through invoke, which gets the target
 * from getInvokeTarget. getInvokeTarget retries the lookup up to initWaitTime times, pausing 100
 * ms between tries. The target, the retry budget and bundleName are shared mutable state, and
 * clearTarget resets them so the next call looks the target up again.
 */
package com.ls.pf.base.framework;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;

import org.eclipse.gemini.blueprint.context.ConfigurableOsgiBundleApplicationContext;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class BeanProxy<T> implements ApplicationContextAware,InvocationHandler, FactoryBean<T> {

	/**
	 * Number of lookup attempts 100 ms apart, so about 60 seconds before a missing target makes a
	 * call fail.
	 */
	private static final int INIT_MAX_WAIT_TIME = 600;
	private String invokeName; // 注入的组件名称
	/**
	 * Set from the SERV_BUNDLE_NAME property of the OSGi service found last; reset to empty before
	 * each OSGi lookup and by clearTarget.
	 */
	private String bundleName="";
	
	public String getBundleName() {
		return bundleName;
	}


	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}


	private Class<T> resultClass; // 注入类的接口
	private T proxyObject; // 代理的对象
	private T invokeTarget;
	/**
	 * Remaining retry budget, shared across calls; after a failed wait it stays at zero, so later
	 * calls fail at once until clearTarget restores it.
	 */
	private int initWaitTime = INIT_MAX_WAIT_TIME;
	@Autowired
	private ApplicationContext context; // Spring上下文配置
	private LocateServiceFactory locateServiceFactory;
	private BundleContext bundleContext;	
	
	public BeanProxy(Class<T> resultClass, String invokeName) {
		super();
		this.resultClass = resultClass;
		this.invokeName = invokeName;
		locateServiceFactory = null;
	}

	public BeanProxy(Class<T> resultClass, String invokeName, LocateServiceFactory locateServiceFactory) {
		super();
		this.resultClass = resultClass;
		this.invokeName = invokeName;
		this.locateServiceFactory = locateServiceFactory;
		// The context must be a ConfigurableOsgiBundleApplicationContext, because its bundle's
		// BundleContext is needed for the OSGi fallback; any other type fails the cast.
		this.context = locateServiceFactory.getContext();
		this.bundleContext = ((ConfigurableOsgiBundleApplicationContext) context).getBundle().getBundleContext();
		// Eager lookup; a null result is not an error here, since getInvokeTarget retries on first
		// use.
		initInvokeTarget();
	}

	/**
	 * <p>
	 * Description:获取动态代理<br/>
	 * </p>
	 * @return T
	 */
	public T getProxyObject() {
		if (proxyObject == null){
			// The proxy implements only resultClass, uses its class loader, and is cached after
			// the first call.
			proxyObject = (T) Proxy.newProxyInstance(resultClass.getClassLoader(), new Class[] { resultClass }, this);
		}
		return proxyObject;
	}

	public Object invoke(Object proxy, Method m, Object[] args){
		Object result = null;
		try {
			Object target = getInvokeTarget();
			// If the target implements the method's declaring class, the method is invoked
			// directly; otherwise a public method with the same name and parameter types is looked
			// up on the target's class. This lets a target whose interface was loaded by another
			// class loader, and is therefore a distinct Class object, still be called.
			if (m.getDeclaringClass().isInstance(target)) {
				result = m.invoke(target, args);
			} else {
				Method m2 = target.getClass().getMethod(m.getName(), m.getParameterTypes());
				result = m2.invoke(target, args);
			}
		} catch (InvocationTargetException e) {
			// Exceptions from the target arrive wrapped, so the target's own exception is
			// unwrapped and becomes the cause of the RuntimeException.
			throw new RuntimeException(e.getTargetException());
		} catch (UndeclaredThrowableException e) {
			throw new RuntimeException(e.getUndeclaredThrowable());
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		return result;

	}
	
	/**
	 * <p>Description:获取真实运行对象<br/></p>
	 * @return
	 * @throws Exception T
	 */
	@SuppressWarnings("unchecked")
	private synchronized T getInvokeTarget() throws Exception{
		// Synchronized, so concurrent first calls share one lookup loop and one retry budget.
		if (invokeTarget==null){
			while (initWaitTime>0){
			 initInvokeTarget();
			 if (invokeTarget!=null)
				 break;
			 initWaitTime--;
			 // Interrupts during the pause are ignored and the loop goes on.
			 try { Thread.sleep(100); } catch (Exception e) { }

			}		 
		   if (invokeTarget==null){
			    throw new RuntimeException("Find service error "+invokeName+"@"+resultClass);
		   }
		}
		return invokeTarget;
	}
	
	/**
	 * <p>Description:初始化真实调用对象<br/></p>
	 * @return void
	 */
	@SuppressWarnings("unchecked")
	private void initInvokeTarget(){
		  // When there is no factory yet but a context exists, the factory is fetched from the
		  // context and kept for later calls.
		  if (locateServiceFactory==null&&context!=null){
			  locateServiceFactory=context.getBean(LocateServiceFactory.class);
			  if (locateServiceFactory==null) 
				  return ;
		  }
		  // The Spring bean lookup takes priority; the OSGi registry is searched by the
		  // interface's class name only when that lookup yields null.
		  invokeTarget=locateServiceFactory.getContextBean(resultClass, invokeName);
		  if (invokeTarget==null){
			  invokeTarget=findOsgiService(resultClass.getName(), invokeName);
		  }
		
	}
	
	@SuppressWarnings("unchecked")
	private T findOsgiService(String serviceName,String beanName) {
		ServiceReference beanServiceReference = null;
		T bean = null;
		try {
			String exp = null;
			this.bundleName="";
			// A non-empty beanName limits matches to services whose SERVNAME property equals it;
			// for example, orderService gives the filter (<SERVNAME>=orderService). Otherwise the
			// filter is null and any service of the type matches.
			if (beanName != null && beanName.length() > 0) {
				exp = "("+LocateServiceFactory.SERVNAME+"="+beanName+")";
			}
			ServiceReference[] beanServiceReferences =bundleContext.getServiceReferences(serviceName,exp);		
			if (beanServiceReferences == null)
				beanServiceReferences = bundleContext.getAllServiceReferences(serviceName,exp);
			if (beanServiceReferences != null && beanServiceReferences.length > 0) {
				// With several matches, the first reference in the array is used.
				beanServiceReference = beanServiceReferences[0];
			}
			if (beanServiceReference==null&&beanName!=null){
				// As a last fallback, beanName itself is treated as a service class name.
				beanServiceReference =bundleContext.getServiceReference(beanName); 
			}
			if (beanServiceReference != null) {
				bean = (T)bundleContext.getService(beanServiceReference);
				this.bundleName = (String)beanServiceReference.getProperty(LocateServiceFactory.SERV_BUNDLE_NAME);
			}
		} catch (Exception e) {
		}
		// Any exception during lookup, such as a malformed filter, yields null, which the caller
		// treats as not yet available.
		return bean;
	}
	
	public T getObject() throws Exception {
		return getProxyObject();
	}

	public Class<?> getObjectType() {
		return resultClass;
	}

	public boolean isSingleton() {
		// Not a singleton, so Spring calls getObject on each lookup, but getProxyObject still
		// hands back the same cached proxy.
		return false;
	}
	
	public void clearTarget(){
		// Forgets the target and restores the full retry budget, so the next proxied call does a
		// fresh lookup.
		this.bundleName = "";
		this.invokeTarget=null;
		
		this.initWaitTime = INIT_MAX_WAIT_TIME;
	}


	public void setApplicationContext(ApplicationContext context) throws BeansException {
		this.context=context;
		 // Also derives the OSGi BundleContext, so the injected context must be an OSGi bundle
		 // context.
		 this.bundleContext = ((ConfigurableOsgiBundleApplicationContext) this.context).getBundle().getBundleContext();	
	}




}
