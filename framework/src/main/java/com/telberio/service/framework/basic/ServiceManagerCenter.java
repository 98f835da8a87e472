/*
 * A registry of service classes kept per servicepath key, which joins scanned class services with
 * JSP page services. findService rescans for its key on every call. Class services are scanned
 * only while the key's map is missing or empty, whereas JSP pages are rescanned every time, and
 * each page maps to JspService together with its page path. A lookup tries JSP entries by the raw
 * name and then the capitalised name, then class services by the capitalised name, then the
 * registered finders. A miss returns a NoneService, and a failure throws a
 * ServiceNotFoundException.
 */
package com.telberio.service.framework.basic;

import com.telberio.service.framework.idata.Cmd;
import com.telberio.service.framework.utils.JspServiceScanner;
import com.telberio.service.framework.utils.ServiceScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/*
 * 建立服务管理中心,
 * 在上面注册serviceFinder服务查找器
 * 在上面注册serviceListenter服务监听器
 * 中心处理外部请求，找其中所有的服务信息，自己维护一份缓存
 */
public class ServiceManagerCenter {
	
	//服务中心,存放指定服务
	private static ServiceManagerCenter center = new ServiceManagerCenter();
	
	public static ServiceManagerCenter  getInstance(){
		return center;
	}
	
	//服务中心池
	private Map<String, Map<String,Class<Service<Cmd>>>> serviceCenter = new ConcurrentHashMap<String,Map<String,Class<Service<Cmd>>>>();
	
	//Jsp服务中心池
	private Map<String,Map<String, Class<Service<Cmd>>>> jspServiceCenter = new ConcurrentHashMap<String,Map<String, Class<Service<Cmd>>>>();
	
	//JspService的PageURL中心
	private Map<String,Map<String,String>> jspServicePathCenter = new ConcurrentHashMap<String,Map<String,String>>();
	
	private List<ServiceFinder> sfs = new ArrayList<ServiceFinder>();
	
	//服务开始和结束监听器
	private ServiceListener serviceListener;
	
	private ServiceManagerCenter(){}
		
	//注册服务查找器
	public void registServiceFinder(ServiceFinder sf){
		sfs.add(sf);
	}
	
	//清除服务的查找器
	public void clearServiceFinders(){
		sfs.clear();
	}
	
	
	//jsp服务扫描,servicepath扫描路径的别名;rootpath注册服务的根路径
	public void doScanJspServices(String servicepath,String rootpath,String servicepackage){
		Map<String,String> jspServicesMap =JspServiceScanner.getAllJspServices(rootpath,servicepackage);
		
		// Only the class of each JspService is stored here. The page path is kept in
		// jspServicePathCenter under the same name and is set on each new instance in findService.
		Map<String,Class<Service<Cmd>>> tmpMap = new ConcurrentHashMap<String,Class<Service<Cmd>>>();
		for (Map.Entry<String,String> entry:jspServicesMap.entrySet())
		{
			JspService service = new JspService();
			service.setJspServicePath(entry.getValue());
			Class<?> cls = service.getClass();
			@SuppressWarnings("unchecked")
			Class<Service<Cmd>> csc = (Class<Service<Cmd>>)cls;
			tmpMap.put(entry.getKey(), csc);
		}
		// Both maps for the key are replaced as a whole, so pages that the scan no longer finds
		// drop out.
		jspServiceCenter.put(servicepath, tmpMap);
		jspServicePathCenter.put(servicepath, jspServicesMap);
	}
	
	//重新扫描所有服务包括Jsp服务
	public  void doScanServices(String servicepath,String rootpath,String servicepackage){
		Map<String,Class<Service<Cmd>>> classServiceMap = serviceCenter.get(servicepath);

		if (classServiceMap == null || classServiceMap.size() == 0)
		{
			// The map is read again inside the lock, so callers that lock the same servicepath
			// object do not scan twice.
			synchronized(servicepath)
			{
				classServiceMap = serviceCenter.get(servicepath);
				// An empty scan result counts as missing, so the scan is retried on the next call.
				if (classServiceMap == null || classServiceMap.size() == 0)
				{
					Map<String, Class<Service<Cmd>>> ss = ServiceScanner.getAllServices();
					this.serviceCenter.put(servicepath,ss);
				}	
			}
			
		}
		this.doScanJspServices(servicepath, rootpath,servicepackage);
	}
	
	//获取所有的服务名
	public List<String> getServieNames(String servicepath)
	{	
		List<String> names = new ArrayList<String>();
	
		// A key with no class-service entry yields an empty list. A name present in both maps
		// appears once, and the names come back sorted.
		if (serviceCenter.containsKey(servicepath))
		{
			Map<String,Class<Service<Cmd>>> ss = new ConcurrentHashMap<String,Class<Service<Cmd>>>();
			Map<String,Class<Service<Cmd>>> classServices = serviceCenter.get(servicepath);
			Map<String, Class<Service<Cmd>>> jspServices =jspServiceCenter.get(servicepath);
		
			ss.putAll(jspServices);
			ss.putAll(classServices);
		
			if (ss != null && ss.size()>0){
				names.addAll(ss.keySet());
				Collections.sort(names);
			}
		}
		
		return names;
	}
		
	public Service<Cmd> findService(String name,String servicepath,String rootPath,String servicepackage) {
		this.doScanServices(servicepath, rootPath,servicepackage);
		Class<Service<Cmd>> csc = null;
		Map<String, Class<Service<Cmd>>> jspServices = jspServiceCenter.get(servicepath);
		Map<String,Class<Service<Cmd>>> hServices = serviceCenter.get(servicepath);

		try{
		if(StringUtils.isNotEmpty(name)){	
			String srcName = name;
			// Only the first letter is capitalised, e.g. orderList becomes OrderList.
			String bigName = name.substring(0, 1).toUpperCase() + name.substring(1);		
			// JSP services take priority: the raw name is tried before the capitalised one. A JSP
			// service is returned only when a non-empty page path is found for it; otherwise the
			// lookup falls through to class services.
			if (jspServices.containsKey(srcName)||jspServices.containsKey(bigName))
			{			
				Class<Service<Cmd>> jspCsc = jspServices.containsKey(srcName) ? jspServices.get(srcName):jspServices.get(bigName);
				if(jspCsc != null )
				{
					Service<Cmd> jspService = jspCsc.newInstance();
					if (jspService instanceof JspService)
					{
						Map<String,String> sMap = this.jspServicePathCenter.get(servicepath);
						if (sMap != null && sMap.size()>0)
						{
							String jspPath = sMap.containsKey(srcName) ? sMap.get(srcName) : sMap.get(bigName);
							if (StringUtils.isNotEmpty(jspPath))
							{
								((JspService)jspService).setJspServicePath(jspPath);
								return jspService;
							}
						}
					
					}
				}
			}
			// Class services are looked up only by the capitalised name.
			csc = bigName == null ? null : hServices.get(bigName);

			if(csc == null ){
				for(ServiceFinder sf : sfs){
					// Finders receive the raw name, and a hit is cached under that raw name in
					// this servicepath's map.
					csc = sf.findServiceClass(name);
					if(csc != null){
						hServices.put(name, csc);
						serviceCenter.put(servicepath, hServices);
						break;
					}
				}
			}	
		}
		
		// Empty or unresolved names yield a NoneService.
		if(csc == null){
			return new NoneService();
		}else{
		
				return csc.newInstance();
		
		}
		}catch(Exception e){
			// Any Exception raised during lookup or instantiation is wrapped with the requested
			// name.
			throw new ServiceNotFoundException(name, e);
		}
	}
	
	public ServiceListener getServiceListener() {
		return serviceListener;
	}

	public void setServiceListener(ServiceListener serviceListener) {
		this.serviceListener = serviceListener;
	}

	
}
