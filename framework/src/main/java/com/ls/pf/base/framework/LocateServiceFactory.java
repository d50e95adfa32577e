/*
 * Finds beans for OSGi bundles that each run their own Spring context, and publishes selected
 * beans of its bundle as OSGi services. When Spring supplies the context, setApplicationContext
 * records the bundle and context in static maps keyed by bundle symbolic name. It then walks the
 * bean definitions, registers beans whose @Service target starts with APPLICATION, and fills
 * @ServiceAutowired fields, using BeanProxy placeholders when nothing is found yet. Lookups try
 * the bundle's own Spring context first and fall back to the OSGi registry, filtered by the
 * servName property. A bundle listener clears proxy targets when their bundle stops or is updated.
 */
package com.ls.pf.base.framework;

import com.ls.pf.base.api.framework.Service;
import com.ls.pf.base.api.framework.ServiceAutowired;
import com.ls.pf.base.api.framework.ServiceType;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * PF平台服务定位工厂(仅提供给 use in class use only)
 * 
 */
public class LocateServiceFactory implements ApplicationContextAware,
		BeanFactoryAware, InitializingBean, DisposableBean, BeanNameAware {

	/**
	 * Computed once by getFrameworkContextPath; null means not yet computed, and the value is
	 * shared by every instance.
	 */
	private static String frameworkContextPath;
	private boolean debug;
	/**
	 * Set by Spring through setBeanName and compared in setApplicationContext, so that only the
	 * first bean of this type in a context does the registration work.
	 */
	private String beanName;

	private static final String UAP_APPLICATION_CONTEXT = "com.sgcc.uap.kernel.spring.support.ModuleXMLWebApplicationContext";
	private static final String ISOSGI = "isosgi";
	/** 服务名KEY */
	public static final String SERVICENAME = "serviceName";
	/** 全局服务 */
	private static final String APPLICATION = "APPLICATION";
	/** 服务名 */
	public static final String SERVNAME = "servName";
	/** 服务包名 */
	public static final String SERV_BUNDLE_NAME = "servBundle";

	/**
	 * Cached by getComponentFactory after the first bundle that can load the class is found, and
	 * shared across instances.
	 */
	private static Class<?> componentFactoryClass;
	/**
	 * Class-name prefixes that registerService skips, filled in the static block.
	 */
	private static final Set<String> unExportHeader = new HashSet<String>();
	private List<BeanProxy> beanProxyList = new ArrayList<BeanProxy>();
	/**
	 * Becomes true at the end of setApplicationContext; the listener ignores bundle events until
	 * then.
	 */
	private boolean initAlready = false;

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/** 先扫描BeanFactory中,有@Service注解的Bean的时候,先在这里注册. 如果BundleFactory还没有创建 */
	private static ConcurrentHashMap<String, ServiceRegister> registerMap = new ConcurrentHashMap<>();

	/**
	 * Replaces the map that every instance and removeBundleBean share.
	 */
	public static synchronized void setRegisterMap(
			ConcurrentHashMap<String, ServiceRegister> registerMap) {
		LocateServiceFactory.registerMap = registerMap;
	}

	public static synchronized ConcurrentHashMap<String, ServiceRegister> getRegisterMap() {
		return registerMap;
	}

	private Bundle bundle;
	/** bundle注册服务的 */
	private static Map<String, ApplicationContext> uapApplicationContextMap;
	/** spring集中在amber2的上下文映射表 */
	private static Map<String, ApplicationContext> amberApplicationContextMap = new ConcurrentHashMap<>();
	private String bundleName;
	/**
	 * Set by setBeanFactory and read by buildBeanFactory. Spring calls setBeanFactory before
	 * setApplicationContext, so it is present when registration runs unless the cast failed.
	 */
	private org.springframework.beans.factory.support.DefaultListableBeanFactory beanFactory;
	/**
	 * Used when InvokeBundleBean gets null params, so the length is 0 and only no-argument methods
	 * can match.
	 */
	static final Object[] NULL_PARAMS = new Object[] {};

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public String getBundleName() {
		return bundleName;
	}

	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}

	public <T> T getBean(Class<T> cls) {
		return getBean(cls, null);
	}

	/**
	 * Builds an LDAP filter from the name, so beanName "orderService" gives
	 * "(servName=orderService)", matching the property set at registration. An empty or null name
	 * means no filter, and any service of that type is taken. Only the first reference is used.
	 * Any exception ends in null.
	 */
	public Object getOSGIService(String serviceName, String beanName) {
		Object bean = null;
		try {
			String exp = null;
			if (beanName != null && beanName.length() > 0) {
				exp = "(" + SERVNAME + "=" + beanName + ")";
			}
			ServiceReference[] serviceReferences = bundle
					.getBundleContext().getServiceReferences(serviceName, exp);
			if (serviceReferences != null && serviceReferences.length > 0) {
				bean = bundle.getBundleContext().getService(
						serviceReferences[0]);
			}
			// Second attempt, treating beanName itself as the service class name. If no reference
			// exists, the resulting exception is swallowed and null is returned.
			if (bean == null && beanName != null) {
				ServiceReference serviceReference = bundle.getBundleContext()
						.getServiceReference(beanName);
				bean = bundle.getBundleContext().getService(serviceReference);
			}
		} catch (Exception e) {
		}
		return bean;

	}

	/**
	 * 供所有Bundle使用的单例 查找beansName对应实例
	 * 
	 * @param referClass
	 *            在哪个Bundle 那个Class中引用, 住要用于定位bundle
	 * @param beansType
	 *            查找的Bean Class 如果找不到,则问题BundleContext去找
	 * @param beansName
	 *            查找的Bean名字,不能带@ 如果找不到,则问题BundleContext去找
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getBean(Class<?> referClass, Class<T> beansType,
			String beansName) {
		// FrameworkUtil returns null for classes not loaded by a bundle, which gives null here.
		// Otherwise the call is handed to the LocateServiceFactory bean in that bundle's context.
		Bundle bundle = FrameworkUtil.getBundle(referClass);
		if (bundle != null) {
			ApplicationContext context = getApplicationContext(bundle);
			if (context != null) {
				LocateServiceFactory locateServiceFactory = context
						.getBean(LocateServiceFactory.class);
				return locateServiceFactory.getBean(beansType, beansName);
			}
		}
		return null;
	}

	/**
	 * 从ServletContext中,先看下有没有,有则直接取,没有再到所有Bundle中去原取
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getBean(ServletContext sc, Class<T> beansType,
			String beansName) {
		String cachedBeanName = beansName + "@" + beansType.getName();
		T result = (T) sc.getAttribute(cachedBeanName);
		if (result != null) {
			return result;
		}
		org.springframework.web.context.WebApplicationContext context = org.springframework.web.context.support.WebApplicationContextUtils
				.getWebApplicationContext(sc);
		if (context != null) {
			LocateServiceFactory locateServiceFactory = context
					.getBean(LocateServiceFactory.class);
			result = locateServiceFactory.getBean(beansType, beansName);
			if (result != null) {
				sc.setAttribute(cachedBeanName, result);
			}
			return result;
		}
		return null;
	}

	/**
	 * 查找name对应实例
	 * 
	 * @param cls
	 * @param name
	 */
	public <T> T getBean(Class<T> cls, String name) {
		// 先找本BundleSpring
		T bean = getContextBean(cls, name);
		// The fallback uses the class name as the OSGi service interface name.
		if (bean == null) {
			// 再到框架上下文找
			bean = (T) getOSGIService(cls.getName(), name);
		}
		return bean;
	}

	@SuppressWarnings("unchecked")
	public <T> T getContextBean(Class<T> cls, String name) {
		T bean = null;
		try {
			// With no name, the lookup is by type alone. A missing bean, or more than one bean of
			// the type, throws, and the exception is swallowed, giving null.
			if (name == null || name.length() == 0) {
				bean = context.getBean(cls);
			} else {
				bean = context.getBean(name, cls);
			}
		} catch (Exception ignore) {
		}
		return bean;
	}

	/**
	 * The value() of the last class annotation that declares one wins. Annotations without it, or
	 * whose value is not a String, are skipped through the swallowed exception.
	 */
	private static String getBeanName(Object bean, String defaultName) {
		String beanName = defaultName;
		for (Annotation annotation : bean.getClass().getAnnotations()) {
			try {
				Method m = annotation.getClass().getDeclaredMethod("value");
				beanName = (String) m.invoke(annotation, (Object[]) null);
			} catch (Exception e) {

			}
		}
		return beanName;
	}

	public void setApplicationContext(ApplicationContext context)
			throws BeansException {
		// 由于在ModuleXMLWebApplicationContext中也有此Bean，在这里防止重复实定义行
		String[] names = context.getBeanNamesForType(LocateServiceFactory.class);
		this.context = context;
		if (!beanName.equals(names[0])) {
			return;
		}

		try {
			// 处理 Sgcc UapBundle
			updateSGUAPContext(context);
			amberApplicationContextMap.put(bundleName, context);

			// 第二步，填充全局Bean定义中需要注入的服务:APPLICATION
			buildBeanFactory(getRegisterMap());
			// 第三步，动态跟踪Bundle的Events，管理本Bundle的Reg.

			bundle.getBundleContext().addBundleListener(
					new LocateServiceListener());

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Set even when a step above threw, so the listener is active after any attempt.
		this.initAlready = true;
	}

	@SuppressWarnings({ "hiding", "unused" })
	private ApplicationContext context;

	public ApplicationContext getContext() {
		return context;
	}

	static {
		// Matching is by startsWith, so "java." covers java.util.List and all other JDK classes
		// under that prefix.
		unExportHeader.add("org.springframework.");
		unExportHeader.add("java.");
		unExportHeader.add("javax.");
		unExportHeader.add("net.sf.");
		unExportHeader.add("org.aopalliance.");
		unExportHeader.add("org.eclipse.");
		unExportHeader.add("org.osgi.");
		unExportHeader.add("sun.");
		unExportHeader.add("oracle.");
	}

	/**
	 * 从一个类描述单元中, 接口是不是启一个用组件的注册作用定位的
	 */
	private void registerService(final Class<?> exportClass, final Object bean,
			final Dictionary<String, String> dict) {
		// Registers the class under its own name, then recurses into its direct interfaces, so
		// superinterfaces are reached transitively; superclasses are not walked. An interface
		// reachable by two paths is registered once per path, and every registration shares the
		// same dict.
		if (exportClass == null) {
			return;
		}
		final String className = exportClass.getName();
		// 标准装配的类,不管
		for (String path : unExportHeader) {
			if (className.startsWith(path)) {
				return;
			}
		}
		// Names containing '$' (nested, anonymous or generated classes) are not registered
		// themselves, but their interfaces still are.
		if (className.indexOf('$') < 0) {
			bundle.getBundleContext()
					.registerService(className, bean, dict);

		} // 加入系统类的时候，注册业务实现类到框架

		// 接口继承的问题
		Class[] infs = exportClass.getInterfaces();
		if (infs != null) {
			for (Class inf : infs) {
				this.registerService(inf, bean, dict);
			}
		}
	}

	private void buildBeanFactory(
			final ConcurrentHashMap<String, ServiceRegister> regMap) {
		
		// 本地BeanFactory所有Bean
		String[] beanDefinitions = beanFactory.getBeanDefinitionNames();
		for (String beanDefinition : beanDefinitions) {
			// A bean is skipped if any of these substrings appears anywhere in its name, so a name
			// such as "myTransactionManagerHelper" is skipped too.
			try {
				// Matches by substring in the bean name, anywhere in it.
				if (beanDefinition.indexOf("pf.base.common.persistence.mybatis") >= 0
						|| beanDefinition.indexOf("LocateServiceFactory") >= 0
						|| beanDefinition.indexOf("transactionManager") >= 0
						|| beanDefinition.indexOf("org.springframework") >= 0) {
					continue;
				}

				// getBean also creates beans that were lazy and not yet built.
				Object bean = beanFactory.getBean(beanDefinition);
				
				// When a FactoryBean instance comes back, its product is used for registration and
				// injection.
				if (FactoryBean.class.isInstance(bean)) {
					bean = ((FactoryBean) bean).getObject();

				}
				// Annotations are read from the class returned for SpringUtils.getUserTarget,
				// while registerService starts from bean.getClass(); when the two differ, the
				// published names come from the latter's hierarchy.
				Class beanclass = SpringUtils.getUserTarget(bean).getClass();
				if (debug) {
					System.out.println("Spring Beans(id class)========"
							+ beanDefinition + "\t" + bean.getClass());
				}

				if (isOSGIService(beanclass)) {
					Dictionary<String, String> dic = new Hashtable<String, String>();
					// spring注册的bean:
					dic.put(SERVNAME,
							getServiceName(beanDefinition, beanclass));
					dic.put(SERV_BUNDLE_NAME, getBundleName());
					this.registerService(bean.getClass(), bean, dic);
				}
				// 主动注入
				try {
					// Runs for every bean that was not skipped, not only the published ones. A
					// failure here is printed and does not stop the loop over the remaining beans.
					this.processGlobalAutowired(bean);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Throwable e) {
				e.printStackTrace();

			}
		}

	}

	// 处理自动注入的和自动反向注入的
	private void processGlobalAutowired(Object bean) {
		// Only fields declared on the target's own class are scanned; inherited fields are not
		// injected.
		bean = SpringUtils.getUserTarget(bean);
		Field[] fields = bean.getClass().getDeclaredFields();
		for (Field f : fields) {

			ServiceAutowired ann = f.getAnnotation(ServiceAutowired.class);
			if (ann != null) {
				String beansName = ann.value();
				// Resolution is local only. When the bean is missing, a BeanProxy stands in and is
				// recorded so the listener can later release its target.
				Object beansValue = this.getContextBean(f.getType(), beansName);
				if (beansValue == null) {
					BeanProxy proxy = new BeanProxy(f.getType(), beansName,
							this);
					this.beanProxyList.add(proxy);
					beansValue = proxy.getProxyObject();
				}
				try {
					f.setAccessible(true);
					f.set(bean, beansValue);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (debug) {
					System.out.println("ProcessGlobalAAutowired:"
							+ bean.getClass() + "." + f.getName() + " :To "
							+ f.getType().getName() + ":" + beansName
							+ "  Vaule:"
							+ System.identityHashCode(beansValue) + "@"
							+ beansValue.getClass().getName());
				}
			}
		}
	}

	/**
	 * Removes the bundle's entry under every service name in every ServiceRegister; the inf
	 * argument is not used by remove.
	 */
	public static void removeBundleBean(String bundleName) {
		for (ServiceRegister sr : registerMap.values()) {
			sr.remove(bundleName, null);
		}
	}

	// 用来绕过uap框架带来的服务实例问题
	private Object getComponentFactory() {
		// The first bundle that can load the class wins, and the class is cached statically; each
		// call creates a new instance.
		if (componentFactoryClass == null) {
			// 查找ComponentFactory
			Bundle[] bundles = bundle.getBundleContext().getBundles();
			for (Bundle bd : bundles) {
				try {
					componentFactoryClass = bd
							.loadClass("com.sgcc.uap.utils.ComponentFactory");
					break;
				} catch (Exception e) {

				}

			}
		}
		try {
			if (componentFactoryClass == null) {
				return null;
			}
			return componentFactoryClass.newInstance();
		} catch (Exception e) {

		}
		return null;
	}

	@SuppressWarnings("unused")
	private void updateSGUAPContext(final ApplicationContext applicationContext) {

		// 根据类型区分
		Method m = null;
		try {
			// Contexts without a public getBundle method leave bundle and bundleName as they were
			// set through their setters.
			m = applicationContext.getClass().getMethod("getBundle");
			bundle = (Bundle) m.invoke(applicationContext);
			bundleName = bundle.getSymbolicName();
		} catch (Exception e) {

		}
		try {
			if (applicationContext.getClass().getName()
					.equals(UAP_APPLICATION_CONTEXT)) {

				Object uapFactory = getComponentFactory();
				if (uapFactory != null) {
					m = uapFactory.getClass().getMethod(
							"setApplicationContext",
							ApplicationContext.class);
					m.invoke(uapFactory, applicationContext);
					// The acMap field is read only once, from the first matching context. From
					// then on the static map is the one held by that factory instance.
					if (uapApplicationContextMap == null) {
						Field f = uapFactory.getClass().getDeclaredField(
								"acMap");
						if (f != null) {
							f.setAccessible(true);
							uapApplicationContextMap = (Map<String, ApplicationContext>) f
									.get(uapFactory);
						}
					}
				}

			}
		} catch (Exception e) {

		}

		// When the bundle is still unknown, the name fallback keeps map keys non-null.
		if (bundle == null) {
			bundleName = "unknownBundle";
		}
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		try {
			this.beanFactory = (org.springframework.beans.factory.support.DefaultListableBeanFactory) beanFactory;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void destroy() throws Exception {

	}

	public Object getBundleBean(String beansName) {
		return context.getBean(beansName);
	}

	/**
	 * The local-context map is checked before the map taken from the component factory.
	 * context.getBean throws when the name is absent.
	 */
	public static Object getBundleBean(String bundleName, String beansName) {
		if (amberApplicationContextMap != null) {
			ApplicationContext context = amberApplicationContextMap
					.get(bundleName);
			if (context != null) {
				return context.getBean(beansName);
			}
		}
		if (uapApplicationContextMap != null) {
			ApplicationContext context = uapApplicationContextMap
					.get(bundleName);
			if (context != null) {
				return context.getBean(beansName);
			}
		}
		return null;

	}

	/**
	 * Calls the first public method with a matching name and parameter count, without checking
	 * parameter types; getMethods gives no fixed order, so overloads of the same arity can resolve
	 * either way. Wrong argument types fail inside invoke and are rethrown as "invoke error".
	 */
	public static Object InvokeBundleBean(String bundleName, String beansId,
			String methodName, Object[] params) {
		Object beans = getBundleBean(bundleName, beansId);
		if (beans == null) {
			throw new RuntimeException("not find:" + bundleName + ","
					+ beansId);
		}
		try {
			if (params == null) {
				params = NULL_PARAMS;
			}
			int paramsLength = params.length;
			for (Method m : beans.getClass().getMethods()) {
				Class<?>[] paramsTypes = m.getParameterTypes();
				if (m.getName().equals(methodName)
						&& paramsTypes.length == paramsLength) {
					return m.invoke(beans, params);

				}

			}

		} catch (Exception e) {
			throw new RuntimeException("invoke error", e);
		}

		throw new RuntimeException("invoke error not find method " + methodName);

	}

	@Override
	public void afterPropertiesSet() throws Exception {

	}

	/**
	 * Only the first entry of target() is checked, and an empty array means not published.
	 */
	private boolean isOSGIService(Class<?> beanclass) {
		boolean isosgi = false;
		if (beanclass.isAnnotationPresent(Service.class)) {
			Service an = beanclass.getAnnotation(Service.class);
			ServiceType[] serviceType = an.target();
			if (serviceType.length > 0 && APPLICATION.equals(serviceType[0].name())) {
				isosgi = true;
			}
		}
		return isosgi;

	}

	private String getServiceName(String beansId, Class<?> beanclass) {
		String serviceName = beanclass.getAnnotation(Service.class).value();
		return ("".equals(serviceName)) ? beansId : serviceName;
	}

	/**
	 * Bundle Context - 该Bundle中的ApplicationContext
	 * 
	 * @param bundle
	 */
	public static ApplicationContext getApplicationContext(final Bundle bundle) {
		// The bundle must be non-null. The local-context map takes precedence over the component
		// factory's map.
		ApplicationContext context = amberApplicationContextMap.get(
				bundle.getSymbolicName());
		if (context == null && uapApplicationContextMap != null) {
			context = uapApplicationContextMap.get(bundle.getSymbolicName());
		}
		return context;
	}

	/**
	 * 获得框架所在的上下文跟路径 路径中，不含WEB-INF..
	 */
	public static String getFrameworkContextPath() {
		// Example: location "file:/C:/app/WEB-INF/lib/x.jar" cuts at WEB-INF to "file:/C:/app/",
		// drops the "file:" prefix to "/C:/app/", and drops the leading slash because a ':'
		// follows, giving "C:/app/". "classes" and "bin" are fallbacks for other layouts, and a
		// "jar:file:" prefix is 9 characters long.
		if (frameworkContextPath == null) {
			java.net.URL url = BundleContext.class.getProtectionDomain().getCodeSource()
					.getLocation();
			System.out.println(url);
			String path = url.toString();
			int index = path.indexOf("WEB-INF");
			if (index == -1) {
				index = path.indexOf("classes");
			} // 支持调试目录
			if (index == -1) {
				index = path.indexOf("bin");
			}// 支持调试目录

			path = path.substring(0, index);
			if (path.startsWith("zip")) {
				path = path.substring(4);
			} else if (path.startsWith("file")) {
				path = path.substring(5);
			} else if (path.startsWith("jar")) {
				path = path.substring(9);
			}

			if (path.charAt(0) == '/') { 
				if (path.indexOf(":") > 0) {
					path = path.substring(1); // "/C". Window系统时
				}
			}
			try {
				path = URLDecoder.decode(path, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The path is also published as a system property, and the static field makes later
			// calls skip the computation.
			System.setProperty("amber2.framework.context.path", path);
			frameworkContextPath = path;

		}
		return frameworkContextPath;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	/**
	 * 动态加载Bundle，用于操作或跟踪Bundle的Events.
	 * 
	 */
	public class LocateServiceListener implements BundleListener {

		/**
		 * A STOPPED or UPDATED event on any bundle clears the targets of proxies whose bundle name
		 * matches it. Errors are swallowed so the event dispatch continues.
		 */
		public void bundleChanged(BundleEvent event) {
			try {
				if (!initAlready) {
					return;
				}
				switch (event.getType()) {
				case BundleEvent.STOPPED:
				case BundleEvent.UPDATED:
					// 将代理对象的目标释放
					String eventBundleName = event.getBundle()
							.getSymbolicName();
					for (BeanProxy proxy : beanProxyList) {
						if (eventBundleName.equals(proxy.getBundleName())) {
							proxy.clearTarget();
						}
					}
					break;
				default:
					break;
				}
			} catch (Throwable e) {
			}
		}
	}

}
