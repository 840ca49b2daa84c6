/*
 * Static helpers that call hidden Android framework methods through reflection to read and toggle
 * the Wi-Fi hotspot and to switch mobile data on or off. They also find the IPv4 address of a
 * named network interface. Most of them catch reflection failures and either return a fallback
 * (disabled state, false or null) or print the stack trace. getTelephonyService is the exception:
 * it declares its failures and lets them reach the caller.
 */
package com.norletor.apdatacable;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public abstract class WifiApHelper {
	public static int getWifiApState(final WifiManager manager){
		try
		{
			Method method = manager.getClass().getMethod("getWifiApState");
			int tmp = ((Integer)method.invoke(manager)).intValue();
			// Values above 10 are shifted down by 10, e.g. 13 becomes 3 (WIFI_STATE_ENABLED) and
			// 11 becomes 1; values of 10 and below pass through unchanged.
			return tmp > 10 ? tmp - 10 : tmp;
		}
		catch (Exception e)
		{
			// Any reflection failure, including a missing method, is read as disabled.
			return WifiManager.WIFI_STATE_DISABLED;
		}
	}
	
	protected static Object getTelephonyService(final Context context)
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException{
		    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        Class<?> c = telephonyManager.getClass();
	        // getDeclaredMethod finds the method even though it is not public, and setAccessible
	        // lets invoke call it.
	        Method getITelephonyMethod = c.getDeclaredMethod("getITelephony");
	        if (getITelephonyMethod.isAccessible()) {
	        }
	        else {
	            getITelephonyMethod.setAccessible(true);
	        }
	        return getITelephonyMethod.invoke(telephonyManager);
	}

	/**
	 * Returns the first non-loopback IPv4 address on an interface whose display name equals
	 * wifiname, or null when nothing matches or enumeration fails with a SocketException.
	 */
	public static String getIpAddress(String wifiname){
		try {
	        Enumeration<NetworkInterface> interfaces = NetworkInterface
	                .getNetworkInterfaces();
	        NetworkInterface networkInterface;
	        Enumeration<InetAddress> inetAddresses;
	        InetAddress inetAddress;
	        String ip;
	        while (interfaces.hasMoreElements()) {
	            networkInterface = interfaces.nextElement();
	            inetAddresses = networkInterface.getInetAddresses();
	            
	            while (inetAddresses.hasMoreElements()) {
	                inetAddress = inetAddresses.nextElement();
	                if (!inetAddress.isLoopbackAddress()
	                        && (inetAddress instanceof Inet4Address)) {
	                    // The name is checked inside the address loop, so every interface's
	                    // addresses are walked whether or not its name matches.
	                    if (networkInterface.getDisplayName().
	                    		equals(wifiname)) {
	                        return inetAddress.getHostAddress();
	                    }
	                }
	            }
	        }

	    } catch (SocketException ex) {

	    }
	    return null;
	}
	
	/**
	 * A state of 1 turns mobile data on and any other value turns it off. Above FROYO it calls
	 * setMobileDataEnabled on ConnectivityManager's internal mService; on FROYO and older it calls
	 * enableDataConnectivity or disableDataConnectivity on the telephony service. The caller gets
	 * no result either way.
	 */
	public static void setDataEnabled(Context context, int state, int sdkVersion){
		if (sdkVersion > Build.VERSION_CODES.FROYO) {
			try{
              ConnectivityManager cm = 
            	  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
              // getDeclaredField searches only the runtime class itself, not its superclasses.
              Class<?> cmClass = Class.forName(cm.getClass().getName());
              Field field = cmClass.getDeclaredField("mService");
              field.setAccessible(true);
              Object iConnectivityManager = field.get(cm);
              Class<?> iCM = Class.forName(iConnectivityManager.getClass().getName());
              Method setMobileDataEnabledMethod = 
            		  iCM.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
              setMobileDataEnabledMethod.setAccessible(true);
              if (state == 1)
            	  setMobileDataEnabledMethod.invoke(iConnectivityManager, true);
              else
            	  setMobileDataEnabledMethod.invoke(iConnectivityManager, false);
			}catch(Exception ex){
              ex.printStackTrace();
			}
        } else {
        	try{
        		Object telephonyService = getTelephonyService(context);
    	        Method method; 
    	        if (state == 1)
    	            method = telephonyService.getClass().getMethod("enableDataConnectivity");
    	        else
    	        	method = telephonyService.getClass().getMethod("disableDataConnectivity");
                method.setAccessible(true); 
                method.invoke(telephonyService);
        	}catch(Exception ex){
                ex.printStackTrace();
			}
        }
	}
	
	public static boolean setWifiApEnabled(final WifiManager manager,WifiConfiguration configuration, boolean enabled){
		boolean ret = true;
		try{
			// Returns the framework's boolean result, or false if the method is missing or throws.
			ret = (Boolean) manager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class).invoke(manager, configuration, enabled);
		}catch (Exception e){
			ret = false;
		}
		return ret;
	}
	
	public static boolean setWifiApEnabled(final WifiManager manager, boolean enabled){
		boolean ret = true;
		try{
			// Same call as above but with a null configuration.
			ret = (Boolean) manager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class).invoke(manager, null, enabled);
		}catch (Exception e){
			ret = false;
		}
		return ret;
	}
	
	public static boolean isWifiApEnabled(final WifiManager manager){
		int state = getWifiApState(manager);
		// An enabling state counts as enabled, so this is already true while the hotspot is still
		// starting.
		return (WifiManager.WIFI_STATE_ENABLING == state || WifiManager.WIFI_STATE_ENABLED == state);
	}
	
}
