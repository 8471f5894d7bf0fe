/*
 * Reaches into the inner connection object behind an HttpURLConnection by reflection, choosing the
 * route by Android SDK level, and uses it to tell new connections from reused ones, read or fill
 * its stream fields, and force-close its socket. getConnObj is the shared entry point: the
 * property, hash, reuse and close helpers all go through it and give back null, false or 0 when
 * reflection fails. A weak map keyed by the inner connection object holds its last-use time in
 * nanoseconds, so the reuse check and the time update share state under that map's lock. Hosts are
 * also collected once each in a shared list, and a helper can throw a random timeout to simulate
 * dropped requests.
 */
package android.taobao.apirequest;

import android.annotation.SuppressLint;
import android.os.Build;
import android.taobao.util.TaoLog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.WeakHashMap;

public class ApiConnectorUtil {
	private final static String LOG_TAG = "ApiConnectorUtil";
	private static final String HTTP_MONITOR_UTIL = "httpMonitorUtil";
	
	
	/**
	 * Holds a host with an age in milliseconds, computed as nanoTime minus the given start,
	 * divided by 1,000,000. addHost passes 0, so mTime is just the current nanoTime in ms; for
	 * example, 5,000,000,000 ns becomes 5000.
	 */
	public static class HostPair{
		String mHost;
		long mTime;
		public HostPair(String host,long time){
			mHost = host;
			mTime = (System.nanoTime()-time)/1000000;
		}
	}
	
	/**
	 * Shared across threads; addHost reads and writes it only while holding the list's own
	 * monitor.
	 */
	public static List<HostPair> hostList = new ArrayList<HostPair>();
	/**
	 * A linear scan keeps hosts unique by equals, so a repeated host returns before anything is
	 * added or logged. The whole list is logged after each new host.
	 */
	public static void addHost(String host){
		synchronized(hostList){
			for(HostPair hp : hostList){
				if(hp.mHost.equals(host))
					return;
			}
			hostList.add(new HostPair(host,0));
			printHostList();
		}
	}
	
	/**
	 * Joins the hosts one per line into a single debug log entry; addHost calls it while holding
	 * the list lock.
	 */
	public static void printHostList(){
		StringBuilder sb = new StringBuilder();
		for(HostPair hp : hostList){
			sb.append(hp.mHost+"\n");
		}
		TaoLog.Logd("hostPair", sb.toString());
	}
	
	/**
	 * Maps each inner connection object to its last-use nanoTime. The weak keys let an entry
	 * disappear once nothing else holds the object, and every access locks the map itself.
	 */
	static WeakHashMap<Object,Long> connection_hashmap = new WeakHashMap<Object,Long>();
	
	
	public static void checkTest(HttpURLConnection conn){
		// logs the socket and ssl output stream state of the connection
		TaoLog.Logi(LOG_TAG, "socket:"+getConnProperty(conn, "outputStream")+", ssl:"+getConnProperty(conn, "sslOutputStream"));
	}
	
	/**
	 * Reuse report holding the identity hash of the inner connection, the milliseconds idle since
	 * its last use, and a timeout-reuse marker that stays 0 unless passed in.
	 */
	static class ConnReUsedResult{
		public int m_hashCode=0;
		public long m_exptime=0L;
		public int m_isSocketTimeoutReused = 0;
		public ConnReUsedResult(int hashCode,long exptime,int isSocketTimeoutReused){
			m_hashCode = hashCode;
			m_exptime = exptime;
			m_isSocketTimeoutReused = isSocketTimeoutReused;
		}
		public ConnReUsedResult(int hashCode,long exptime){
			this(hashCode,exptime,0);
		}
		public ConnReUsedResult(){
			this(0,0);
		}
	}
	/**
	 * Tracks the underlying connection object in a weak map to tell whether it is
	 * newly created or reused, and how long (ms) since it was last used.
	 * @param conn the connection to check
	 * @return null for a new connection, otherwise the reuse result
	 */
	public static ConnReUsedResult isConnReUsedWithWeakMap(HttpURLConnection conn){
		if(null==conn)
			return null;
		Object connObj = getConnObj(conn);
		if(null!=connObj){
			synchronized(connection_hashmap){
				// The first sighting records the current time and reports a new connection as
				// null. Null also comes back when conn or its inner object is null, so null covers
				// both cases.
				if(!connection_hashmap.containsKey(connObj)){
					connection_hashmap.put(connObj, System.nanoTime());
					
					TaoLog.Logd(LOG_TAG, "new connection:"+connObj);
					return null;
				}else{
					TaoLog.Logd(LOG_TAG, "reused connetion:"+connObj);
					long time = System.nanoTime();
					// put stores the new time and returns the previous one. For example, a stored
					// 1,000,000,000 ns and a current 1,250,000,000 ns give 250 ms idle.
					long exptime = (time-connection_hashmap.put(connObj, time))/1000000;
					return new ConnReUsedResult(System.identityHashCode(connObj),exptime);
				}
			}
		}
		return null;
	}
	
	public static void updateConnUsedTimeWithWeakMap(HttpURLConnection conn){
		if(null==conn)
			return ;
		synchronized(connection_hashmap){
			// Refreshes the last-use time without the new-or-reused check, so a later
			// isConnReusedWithWeakMap measures idle time from this point.
			connection_hashmap.put(getConnObj(conn),System.nanoTime());
		}
	}
	
	/**
	 * 判断socket或有ssl重新使用了现有的连接
	 * 判断依据，holder变量不为空
	 * @param conn
	 * @return
	 */
	protected static boolean isExceptionConnReused(HttpURLConnection conn){
		// Gives true only when both stream fields are non-null. The flag setters below fill
		// whichever field was null with a FlagOutputStream, so a connection with one stream set
		// and then flagged passes this test.
		if(null!=getConnProperty(conn,"outputStream")){
			if(null!=getConnProperty(conn,"sslOutputStream")){
				TaoLog.Loge(HTTP_MONITOR_UTIL, "exception conn reused!"+getConnHashCode(conn));
				return true;
			}
		}
		return false;
	}
	
	/**
	 * for dropedrequest monitor(new:http)
	 * @param conn
	 */
	public static void setHttpExceptionConnFlag(HttpURLConnection conn){
		if(null==conn)
			TaoLog.Logi(HTTP_MONITOR_UTIL, "connection is null!");
		// Tries the SSL stream field first and falls back to the plain one. setConnProperty writes
		// a field only while it is null, so an existing stream is never replaced.
		if(!setConnProperty(conn, "sslOutputStream",new FlagOutputStream()))
			if(!setConnProperty(conn, "outputStream",new FlagOutputStream()))
				TaoLog.Logw(HTTP_MONITOR_UTIL, "set setHttpExceptionConnFlag failed!");
			
		TaoLog.Logi(LOG_TAG, "set setHttpExceptionConnFlag success!");
	}
	
	/**
	 * for dropedrequest monitor(new:https)
	 * @param conn
	 */
	public static void setHttpsExceptionConnFlag(HttpURLConnection conn){
		if(null==conn)
			TaoLog.Logi(HTTP_MONITOR_UTIL, "connection is null!");
		// Works the same way as the HTTP variant but tries the plain stream field first.
		if(!setConnProperty(conn,"outputStream", new FlagOutputStream()))
			if(!setConnProperty(conn,"sslOutputStream", new FlagOutputStream()))
				TaoLog.Logw(HTTP_MONITOR_UTIL, "set setHttpsExceptionConnFlag failed!");
		TaoLog.Logi(LOG_TAG, "set setHttpsExceptionConnFlag success!");
	}
	
	/**
	 * A stream that discards every byte; it serves only to make a field non-null.
	 */
	static class FlagOutputStream extends OutputStream{

		@Override
		public void write(int oneByte) throws IOException {
			// don't implement!		
		}
		
	}
	
	
	/**
	 * 设置conn上的属性
	 * @param conn
	 * @return
	 */
	static boolean setConnProperty(HttpURLConnection conn,final String fieldName,Object newObj){
		if(null==conn)
			return false;
		Object connObj = getConnObj(conn);
		if(null!=connObj){
			try {
				// getDeclaredField looks only at the runtime class itself and not its
				// superclasses, so a field declared higher up throws here and the method reports
				// false.
				Field propertyField = connObj.getClass().getDeclaredField(fieldName);
				propertyField.setAccessible(true);
				Object proObj = propertyField.get(connObj);
				// Only an empty field is written; if the field already holds a value, it is left
				// alone and false is returned.
				if(null==proObj){
					propertyField.set(connObj, newObj);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * 获取conn上的属性
	 * @param conn
	 * @param fieldName
	 * @return
	 */
	public static Object getConnProperty(HttpURLConnection conn,final String fieldName){
		if(null==conn)
			return null;
		Object connObj = getConnObj(conn);
		if(null!=connObj){
			try {
				Field propertyField = connObj.getClass().getDeclaredField(fieldName);
				propertyField.setAccessible(true);
				return propertyField.get(connObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	protected static int getConnHashCode(HttpURLConnection conn){
		Object connObj = getConnObj(conn);
		if(null==connObj)
			return 0;
		// identityHashCode ignores any overridden hashCode. A zero or negative result is reported
		// as 0, the same value used for a missing object.
		int hash = System.identityHashCode(connObj);
		if(hash<=0)
			return 0;
		return hash;
	}

	@SuppressLint("NewApi")
	protected static Object getConnObj(HttpURLConnection conn) {
		Object connObj = null;
		
		// Below Ice Cream Sandwich the inner connection is read from fields; from that level on it
		// is reached through the getHttpEngine method.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			connObj = getConnDownIceCream(conn);
		}else{
			connObj = getConnUpIceCream(conn);
		}
		return connObj;
	}

	public static void forceCloseConnection(HttpURLConnection conn) {
		if(null==conn)
			return;
		Object connObj = getConnObj(conn);
		if(null!=connObj){
			try {
				// Calls the private closeSocketAndStreams method on the inner connection. Any
				// reflection or invocation failure is caught and logged rather than thrown.
				Method closeSocketMethos = connObj.getClass().getDeclaredMethod("closeSocketAndStreams");
				closeSocketMethos.setAccessible(true);
				closeSocketMethos.invoke(connObj);
				TaoLog.Logw(HTTP_MONITOR_UTIL, "forceclose success:"+System.identityHashCode(connObj));
			} catch (Exception e) {
				e.printStackTrace();
				TaoLog.Logw(HTTP_MONITOR_UTIL, "forceclose Exception:"+System.identityHashCode(connObj)+" ,"+e.getMessage());
			}	
		}
	}
		
	public static void resetRequestConnectionProperty(HttpURLConnection conn,String value){
	}

	private static Object getConnDownIceCream(HttpURLConnection conn) {
		Object connObj = null;
		try {
			Class<?> cls = conn.getClass();
			Field connection = null;
			try {
				// A missing connection field is taken to mean an HTTPS connection, which is then
				// read through its httpsEngine field instead.
				connection = cls.getDeclaredField("connection");
				if (null != connection) {
					connection.setAccessible(true);
					connObj = connection.get(conn);
				}
			} catch (NoSuchFieldException e) {
				TaoLog.Logi("httpMonitorUtil", "https connection");
				return getHttpsConnDownIceCream(conn);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return connObj;
	}

	private static Object getHttpsConnDownIceCream(HttpURLConnection conn) {
		Object connObj = null;
		Class<?> cls = conn.getClass();
		try {
			Field engine = cls.getDeclaredField("httpsEngine");
			engine.setAccessible(true);
			Object engObj = engine.get(conn);
			if(null != engObj){
				Class<?> engCls = engObj.getClass();
				Field connection = engCls.getDeclaredField("connection");
				if (null != connection) {
					connection.setAccessible(true);
					connObj = connection.get(engObj);
				}
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return connObj;
	}

	private static Object getConnUpIceCream(HttpURLConnection conn) {
		Object connObj = null;
		try {
			Class<?> cls = conn.getClass();
			// Both steps use declared members of the exact runtime classes; on any failure the
			// stack trace is printed and null is returned.
			Method getEngineMethod = cls.getDeclaredMethod("getHttpEngine");
			getEngineMethod.setAccessible(true);
			Object engObj = getEngineMethod.invoke(conn);
			if(null != engObj){
				Class<?> engCls = engObj.getClass();
				Field connection = engCls.getDeclaredField("connection");
				if (null != connection) {
					connection.setAccessible(true);
					connObj = connection.get(engObj);
				}
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			TaoLog.Logi(HTTP_MONITOR_UTIL, "can't not get field uperIceCream!");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return connObj;
	}

	/**
	 * Throws a SocketTimeoutException with a probability of 1/max,
	 * to simulate dropped requests.
	 * @param max the bound for the random draw
	 * @throws SocketTimeoutException
	 */
	public static void randomThrowSocketTimeoutException(int max) throws SocketTimeoutException{
		
		// With max 10, nextInt returns 0 to 9 and the exception is thrown only when the draw is 0.
		// A max of 0 or less makes nextInt throw IllegalArgumentException instead.
		Random ra = new Random();
		ra.setSeed(System.nanoTime());
		if(ra.nextInt(max)==0){
			TaoLog.Logi("sockettimeout", "random Exception!");
			throw new SocketTimeoutException("random Exception!");
		}
	}
}
