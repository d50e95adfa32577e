/*
 * Registers Spring bean definitions for annotated classes inside an OSGi bundle, reading class
 * files with Bundle.findEntries rather than classpath resources. The constructor loads each
 * annotation in a fixed list through the bundle and keeps only those the bundle can load. scan
 * then derives directories from the Bundle-ClassPath header and registers
 * ServiceInjectAnnotationPostProcessor under the standard autowired processor name when that name
 * is free. It passes the directories to the superclass scan, which calls findCandidateComponents
 * for each. A class becomes a candidate when it is concrete and carries one of the loaded
 * annotations.
 */
package com.ls.pf.base.framework;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.springframework.beans.factory.annotation.AnnotatedGenericBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;

/**
 * Bundle Bean Spring注释扫描器
 *
 */
public class BundleBeanDefinitionScannerScanner extends ClassPathBeanDefinitionScanner {
	
   
   private  Bundle bundle;
   /**
    * Holds the annotation types as the bundle loads them, so the getAnnotation test in
    * isBeanDefinition matches the annotations seen by the bundle's own classes.
    */
   private ArrayList<Class<?>>  annotationList=new ArrayList<Class<?>>();
   /**
    * Names the bundle cannot load are dropped silently in the constructor; a bundle that cannot
    * see javax.inject, for example, will not recognise Named.
    */
   private static String[] defaultAnnotationClassNames={"org.springframework.stereotype.Service","org.springframework.stereotype.Repository","org.springframework.stereotype.Component","org.springframework.stereotype.Controller",
	   "javax.inject.Named","javax.annotation.Resource","com.ls.pf.base.api.framework.Service"
   };
   private BeanDefinitionRegistry registry;
   /**
    * Creates a new scanner for the given bean factory that recognizes
    * the annotation classes the given bundle can load.
    *
    * @param registry the {@code BeanFactory} to load bean definitions into, in the form
    * of a {@code BeanDefinitionRegistry}
    * @param bundle the bundle whose classes are scanned
    */
   public BundleBeanDefinitionScannerScanner(BeanDefinitionRegistry registry, Bundle bundle) {
       super(registry);
       this.registry=registry;
       this.bundle=bundle;
       for (String name:defaultAnnotationClassNames){
	   try{
       	  Class<?> clazz=bundle.loadClass(name);
	      annotationList.add(clazz);
	   }catch(Exception e){
		  //忽略错误 
	   }
       }
   }
   
   private  static BeanDefinitionHolder registerPostProcessor(
         BeanDefinitionRegistry registry, RootBeanDefinition definition, String beanName) {

      // The infrastructure role marks the definition as framework-internal rather than an
      // application bean.
      definition.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
      registry.registerBeanDefinition(beanName, definition);
      return new BeanDefinitionHolder(definition, beanName);
   }
   
   /**
    * Perform a scan within the non-jar entries of the bundle's
    * Bundle-ClassPath, returning the number of registered bean definitions.
    * @return number of beans registered
    */
   public int scan() {
	  String bundleBinPath=null;
	  HashSet<String>  scanPathSet=new HashSet<String>();
	  String classPathHeaderVal = (String) bundle.getHeaders().get("Bundle-ClassPath");
	  if (classPathHeaderVal != null) {
          final String[] split = classPathHeaderVal.split(",");
          for (String path : split) {
              // Each comma-separated entry may carry attributes after a semicolon, and only the
              // path part is kept. Jar entries, "." and ".." are skipped, and the rest are made to
              // start and end with a slash, so "classes" becomes "/classes/".
              path = path.split(";")[0].trim();
              if (path.indexOf(".jar") < 0 && !path.equals(".") && !path.equals("..")) {
                  if (!path.endsWith("/")) {
                	  path = path + "/";
                  }
                  if (!path.startsWith("/")) {
                	  path = "/" + path;
                  }                  
                  // Paths of length 1 or 2 are not scanned; an empty entry becomes "/" and is
                  // dropped this way.
                  if (path.length()>2){
                   scanPathSet.add(path);
                  }
                  bundleBinPath=path;
                  System.out.println("bundleBinPath="+bundleBinPath);
              }
          }
	   }else{
	     bundleBinPath="/bin/";
	  }
	  // With no header, or with only jar entries, this array is empty and no bundle classes are
	  // scanned.
	  String[] basePackages=new String[scanPathSet.size()];
	  scanPathSet.toArray(basePackages);
		//创建默认的自动注入
      if (!this.registry.containsBeanDefinition(AnnotationConfigUtils.AUTOWIRED_ANNOTATION_PROCESSOR_BEAN_NAME)) {
  	         RootBeanDefinition def = new RootBeanDefinition(ServiceInjectAnnotationPostProcessor.class);
  	         def.setSource(this);
  	         registerPostProcessor(this.registry, def, AnnotationConfigUtils.AUTOWIRED_ANNOTATION_PROCESSOR_BEAN_NAME);
      }
	  return super.scan(basePackages);
   }
   
   @Override
   public 	Set findCandidateComponents(String basePackage) {
 		Set candidates = new LinkedHashSet();
 		String path = "";
		try {
			// basePackage here is a bundle directory such as "/classes/", not a package name, and
			// entries are searched recursively beneath it.
			Enumeration<URL> resources = bundle.findEntries(basePackage, "*.class", true);
			// findEntries returns null when nothing matches; the resulting exception is caught
			// below and an empty set is returned.
			while (resources.hasMoreElements()) {
				// A class that fails to load or inspect is skipped on its own, so one bad entry
				// does not stop the scan.
				try{
				path = resources.nextElement().getPath();
				// Strips the directory prefix and the .class suffix and turns slashes into dots,
				// so "/classes/com/x/A.class" becomes "com.x.A".
				path = path.substring(basePackage.length(), path.length() - ".class".length()).replace("/", ".");
				Class<?> c = bundle.loadClass(path);
				if (isBeanDefinition(c)) {
				  System.out.println(bundle.getSymbolicName()+" :"+c);
				  AnnotatedGenericBeanDefinition def=new AnnotatedGenericBeanDefinition(c);
				  candidates.add(def);
				  
				}
				}catch(Throwable e){
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
 		return candidates;
 	}
   
   private boolean isBeanDefinition(Class<?> c) {
       // Annotations, interfaces and abstract classes are never candidates; any other class
       // qualifies if one of the loaded annotations is present on it.
       if (!c.isAnnotation() && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
    	   for (Class service :annotationList){
   	         if (c.getAnnotation(service)!=null){
   	        	  return true;
   	          }
    	   }
    	   return false;
       }else{
       	return false;			
       }
	}
   
   
   


}
