package jetbrains.teamcity.core.compatibility;

import java.util.HashMap;

import jetbrains.teamcity.core.compatibility.net.EclipseProxyService;
import jetbrains.teamcity.core.compatibility.net.IProxyService;
import jetbrains.teamcity.core.compatibility.net.NullProxyService;

/**
 * This class is a helper class which allows to hide various API differences across different version of
 * Eclipse platform when needed. This factory creates instances of required interfaces adapters. 
 */
public class ServiceFactory {
	
	/**
	 * Cache of one adapter per requested class, filled on first request.
	 */
	private static final HashMap<Class<?>, Object> ourServiceMap = new HashMap<Class<?>, Object>();
	
	@SuppressWarnings("unchecked")
	public static synchronized <T> T getService(Class<T> serviceClass){
		if (!ourServiceMap.containsKey(serviceClass)){
			if (serviceClass.isAssignableFrom(IProxyService.class)){
				IProxyService newServiceInstance;
				try {
					newServiceInstance = new EclipseProxyService();
				} catch (Throwable tr) {
					newServiceInstance = new NullProxyService();
				}
				ourServiceMap.put(serviceClass, newServiceInstance);
			}
		}
		return (T) ourServiceMap.get(serviceClass); 
	}
}
