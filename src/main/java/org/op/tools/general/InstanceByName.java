package org.op.tools.general;

import org.op.tools.logging.Logger;

/**
 * Creates objects by their classname and returns them
 */
public class InstanceByName
{
	
	/**
	 * Gets the instance for the specified name
	 * @param classname
	 * @return
	 */
	public static Object getInstance(String classname)
	{
		return getInstance(classname,null);
	}
	
	/**
	 * Gets the instance for the specified name or the default instance
	 * @param classname   Specified name
	 * @param defaultObj  Default instance
	 * @return
	 */
	public static Object getInstance(String classname, Object defaultObj)
	{
		return getInstance(classname,defaultObj,true);
	}
	
	/**
	 * Gets the instance for the specified name or the default instance
	 * @param classname   Specified name
	 * @param defaultObj  Default instance
	 * @param logerror    Whether a failure is logged
	 * @return
	 */
	public static Object getInstance(String classname, Object defaultObj, boolean logerror)
	{
		try
		{
	        Class<?> cls = Class.forName(classname);  
	        // Requires a public no-argument constructor. Any failure, including a missing class or
	        // a constructor that throws, yields defaultObj.
	        return cls.getConstructor().newInstance();  
		} catch (Exception ex) {
			if (logerror) Logger.getLogger().log(ex);
			return defaultObj;
		}
	}
	
	/**
	 * Gets the instance for the specified name or the default instance
	 * @param classname       Specified name
	 * @param defaultObj      Default instance
	 * @param logerror        Whether a failure is logged
	 * @param constructorArg  Argument passed to the constructor
	 * @return
	 */
	public static Object getInstance(String classname, Object defaultObj, boolean logerror,Object constructorArg)
	{
		try
		{
	        Class<?> cls = Class.forName(classname);  
	        // The constructor is looked up by the argument's exact runtime class, so a constructor
	        // declared with a supertype or interface parameter is not found. A null constructorArg
	        // throws and therefore yields defaultObj.
	        return cls.getDeclaredConstructor(constructorArg.getClass()).newInstance(constructorArg);  
		} catch (Exception ex) {
			if (logerror) Logger.getLogger().log(ex);
			return defaultObj;
		}
	}

}
