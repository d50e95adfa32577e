/*
 * Holds a thread-safe table from service name to bundle name to implementation, with every method
 * synchronized on the instance.
 */
package com.ls.pf.base.framework;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**注册服务的实现,服务名->BundleName->实现的映射表*/
public class ServiceRegister<T> {
	   private HashMap<String,Map<String,T>>  registerMap=new HashMap<>();
       /**
        * A null name falls back to the implementation's simple class name. The same name and
        * bundle replaces the earlier entry.
        */
       public  synchronized  void addImplement(String name,String bundleName,T inf){
    	if(name==null)
    	  name=inf.getClass().getSimpleName(); 
    	Map<String,T> bundleMap=registerMap.get(name);
        if(bundleMap==null){
        	bundleMap=new HashMap<String,T>();
        	registerMap.put(name, bundleMap);
        }
        bundleMap.put(bundleName, inf);
       }
    
       
       /**
        * Removes the bundle's entry under every name and ignores inf. Inner maps left empty stay
        * in the table.
        */
       public synchronized void remove(String bundleName,T inf){
    	   for(Map<String,T> map:registerMap.values()){
    		 Object o=  map.remove(bundleName);
    		 if(o!=null){
    			 System.out.println("删除掉:"+o.getClass().getName()); 
    		 }
    	   }
       }
       
       /**
        * Returns the first non-null value in HashMap iteration order, which is not defined.
        */
       public synchronized T getImpl(){
    	   for(Map<String,T> map:registerMap.values()){
			 for(T o:	map.values()){
				 if(o!=null)
					return o; 
			 }
    	   }
		return null;
       }
       
       /**
        * Returns the first value stored under the name, which may be any bundle's.
        */
       public synchronized  T getImpl(String name){
    	if(name==null)
    	  return getImpl(); 
    	Map<String,T> map=registerMap.get(name);
    	if(map!=null){
    	   for(Iterator<T> iterator=map.values().iterator();iterator.hasNext();)	{
    		   T o=iterator.next();
    		   return o;
    	   }
    	}
         return null;
       }
       /**
        * Returns the per-name inner maps, not the implementations themselves.
        */
       public synchronized Object[] getImpls(){
    	   return registerMap.values().toArray();
       }

	/**
	 * Returns the internal map itself, so changes made through it bypass the lock.
	 */
	public synchronized Map<String, Map<String, T>> getBundleMap() {
		return registerMap;
	}
       
       
}
