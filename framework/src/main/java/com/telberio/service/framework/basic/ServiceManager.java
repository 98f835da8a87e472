/*
 * A process-wide registry that maps service names to Service classes. The first findService call
 * fills a name-keyed cache from ServiceScanner. On a cache miss, the registered ServiceFinders are
 * tried in order and the first hit is cached. Each lookup returns a new instance. Finder and
 * listener registrations are also passed on to ServiceManagerCenter.
 */
package com.telberio.service.framework.basic;

import com.telberio.service.framework.idata.Cmd;
import com.telberio.service.framework.utils.ServiceScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * 服务的管理器: 管理系统中所有的服务组件; 
 */
public class ServiceManager {
	//设计成中心结构
	private ServiceManagerCenter center = ServiceManagerCenter.getInstance();
	
	private static ServiceManager sm = new ServiceManager();
	
	public static ServiceManager getInstance(){
		return sm;
	}
	
	/**
	 * Rescans and finder hits add or replace entries but never remove them.
	 */
	private Map<String, Class<Service<Cmd>>> hServices = new ConcurrentHashMap<String, Class<Service<Cmd>>>();
	
	private List<ServiceFinder> sfs = new ArrayList<ServiceFinder>();
	
	//服务开始和结束监听器
	private ServiceListener serviceListener;
	
	//标记是否扫过服务
	private boolean autoLoaded = false;
	
	private ServiceManager(){}
	
	//注册服务查找器
	public void registServiceFinder(ServiceFinder sf){
		sfs.add(sf);
		this.center.registServiceFinder(sf);
	}
	
	//清除服务的查找器
	public void clearServiceFinders(){
		sfs.clear();
	}

	
	//扫描系统指定包下面所有的Service实现类
	private synchronized void innerScanServices(){
		if(!autoLoaded){
			this.doScanServices();
		}
	}
	
	//重新扫描所有服务
	public synchronized void doScanServices(){
		Map<String, Class<Service<Cmd>>> ss = ServiceScanner.getAllServices();
		this.hServices.putAll(ss);
		autoLoaded = true;
	}
	
	
	public List<String> getServieNames(){
		List<String> names = new ArrayList<String>();
		names.addAll(this.hServices.keySet());
		Collections.sort(names);
		return names;
	}
	
	public Service<Cmd> findService(String name) {
		
		// An unsynchronized pre-check; innerScanServices checks again under the lock, so
		// concurrent first calls scan only once.
		if(!autoLoaded){
			this.innerScanServices();
		}
		
		Class<Service<Cmd>> csc = null;
		if(StringUtils.isNotEmpty(name)){
			// Only the first letter is capitalised, e.g. userInfo becomes UserInfo; the finders
			// also receive the capitalised name.
			name = name.substring(0, 1).toUpperCase() + name.substring(1);
			
			csc = name == null ? null : this.hServices.get(name);
			if(csc == null ){
				for(ServiceFinder sf : sfs){
					csc = sf.findServiceClass(name);
					if(csc != null){
						this.hServices.put(name, csc);
						break;
					}
				}
			}	
		}
		
		// Empty or unknown names yield a NoneService instead of null.
		if(csc == null){
			return new NoneService();
		}else{
			try {
				return csc.newInstance();
			} catch (Exception e) {
				// Instantiation uses the no-arg constructor; any failure is wrapped as
				// ServiceNotFoundException.
				throw new ServiceNotFoundException(name, e);
			}
		}
	}
	
	public ServiceListener getServiceListener() {
		return serviceListener;
	}

	public void setServiceListener(ServiceListener serviceListener) {
		this.serviceListener = serviceListener;
		this.center.setServiceListener(serviceListener);
	}

	
}
