/*
 * Compares the system DNS result with an HTTP DNS lookup for a fixed set of hosts registered at
 * class load. onGotAndroidDNS stores the system IP and starts one background SpduDnsResovleTask
 * per host to fill in the HTTP DNS IP. checkDiffIP then reports whether the two differ, and
 * measureSpdu starts one SpduIPMeasureTask per differing host, with URLs built for each IP.
 * Per-host state lives in the shared DnsResult objects of hostMap, while getHttpDnsResult and
 * onConnError go to HttpDns directly.
 */
package android.taobao.apirequest;

import android.taobao.threadpool2.SingleTask;
import android.taobao.util.TaoLog;

import com.spdu.httpdns.DnsEvent;
import com.spdu.httpdns.HttpDns;
import com.spdu.httpdns.HttpDnsEventListener;
import com.taobao.statistic.TBS;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

public class SpdnDnsMgr {

    
    final static String TAG = "spdu-sdk"; 
    
    static boolean mInitSuc = false; 
    private final static ConcurrentHashMap<String,DnsResult> hostMap = new ConcurrentHashMap<String,DnsResult>(4);

    static {
        try {
            // Set first and turned back off by any catch below, so a failure while registering
            // hosts or the listener disables every method that checks mInitSuc.
            mInitSuc = true;
            TaoLog.Logd(TAG, "init libray sucess");
            hostMap.put("img01.taobaocdn.com", new DnsResult());
            hostMap.put("img02.taobaocdn.com", new DnsResult());
            hostMap.put("img03.taobaocdn.com", new DnsResult());
            hostMap.put("img04.taobaocdn.com", new DnsResult());
            
          
            hostMap.put("q.i01.wimg.taobao.com", new DnsResult());
            hostMap.put("q.i02.wimg.taobao.com", new DnsResult());
            hostMap.put("q.i03.wimg.taobao.com", new DnsResult());
            hostMap.put("q.i04.wimg.taobao.com", new DnsResult());
            
            hostMap.put("gw.alicdn.com", new DnsResult());
            hostMap.put("gw1.alicdn.com", new DnsResult());
            hostMap.put("gw2.alicdn.com", new DnsResult());
            hostMap.put("gw3.alicdn.com", new DnsResult());
            hostMap.put("gw4.alicdn.com", new DnsResult());
            // The HttpDns host list is longer than hostMap, so some hosts are resolved by HttpDns
            // but never compared here.
            HttpDns.getInstance().setHosts("gw.alicdn.com,gw1.alicdn.com,gw2.alicdn.com,gw3.alicdn.com,gw4.alicdn.com,"
                    +"img01.taobaocdn.com,img02.taobaocdn.com,img03.taobaocdn.com,img04.taobaocdn.com,q.i01.wimg.taobao.com,q.i02.wimg.taobao.com,q.i03.wimg.taobao.com,q.i04.wimg.taobao.com," +
                    		"i.mmcdn.cn,gtms01.alicdn.com,wwc.taobaocdn.com,a.tbcdn.cn");
            HttpDns.getInstance().addListener(new HttpDnsEventListener(){

		        @Override
			public void getMessageFromHttpDns(DnsEvent event) {
		            try{
		                    if (null == event) {
		                        return;
		                    }
		                    // Each DNS event is committed as event 29998 type 5 with the event's
		                    // own report text; failures are only printed.
		                    TBS.Ext.commitEvent(29998,5,event.report());
			        }catch(Exception e){
			        		e.printStackTrace();
			        }
			}
		    });
        } catch (Exception e) {
        	mInitSuc = false;
            TaoLog.Loge("TaoSdk.ImgPool", "init spdu failed:" + e.getMessage());
            TBS.Adv.onCaughException(e);
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
        	mInitSuc = false;
            TaoLog.Loge("TaoSdk.ImgPool", "init spdu failed(UnsatisfiedLinkError):" + e.getMessage());
            TBS.Adv.onCaughException(e);
            e.printStackTrace();
        }
	catch(Error e)
	{
        	mInitSuc = false;
           TBS.Adv.onCaughException(e);
            e.printStackTrace();
	}
    }
    static boolean isSupportSpdn()
    {
        return mInitSuc;
    }
    
    /**
     * Returns an empty string when init failed, "FAIL" when the lookup gives null or empty or
     * throws, and otherwise the IP.
     */
    static String dnsResolve(String host){
     
        TaoLog.Logv(TAG, "dnsResolve host:" + host);
        if(!isSupportSpdn())
        {
            return "";
        }
        
        HttpDns httpDns = HttpDns.getInstance();
        String IP = null;
        try {
            IP = httpDns.getIpByHttpDns(host);
            httpDns.isSupportSpdy(IP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        TaoLog.Logv("spdu", "begin resolve");
        
        return (IP == null || IP.length() == 0) ? "FAIL" : IP;
    }
    
    /**
     * Synchronized so that for each host only one caller sees the unresolved spduIP and starts a
     * task.
     */
    static synchronized void onGotAndroidDNS(String host, String ip,long resolveTime){
        if(!mInitSuc || host==null || ip==null || ip.length()<=2)
            return;
        TaoLog.Logv(TAG, "onGotAndroidDNS host:" + host);

        DnsResult res = hostMap.get(host);
        if(null == res)
            return;
        
        // Keeps the first system IP; later ones are ignored.
        if(res.androidIP.length()<2)
        {
            res.androidIP = ip;
        }
        if(res.spduIP.length()>2)
        {
            TaoLog.Logv(TAG, "already resolve host:"+host + ",spduIP"+res.spduIP);
            return ;
        }else
        {
            // Marks resolution as in flight so later calls return above; SpduDnsResovleTask
            // replaces the marker with the result.
            res.spduIP = "reso";
            new SingleTask(new SpduDnsResovleTask(host,res),3).start();
           
        }
    }
    
    static boolean checkDiffIP(String host)
    {
        TaoLog.Logd(TAG, "checkDiffIP hos:" + host);
        if(!mInitSuc)
        {
            return false;
        }
        if(host==null)
        {
            return false;
        }
        DnsResult res = hostMap.get(host);
        if(null == res)
           return false;
        
        // A difference, once found, stays cached in the DnsResult.
        if(res.diffIP)
            return res.diffIP;
        
        if(res.androidIP.length() <5)
        {
            return false;            
        }
        if(res.spduIP.length() <5)
        {
            return false;
        }
        
        return res.androidIP.compareToIgnoreCase(res.spduIP) != 0;
    }
    
    
    static synchronized void measureSpdu(String surl, String host,boolean androidTimeout,long androidDNSTime, long androidTime)
    {
        if(!isSupportSpdn())
            return;
        TaoLog.Logv(TAG, "measureSpdu host :" + host);
        DnsResult res = hostMap.get(host);
        if(null == res)
            return;
        if(!checkDiffIP(host))
        {
            return ;
        }
        if(res.compared)
        {
            return ;
        }
        // Set before the URLs are built, so a malformed URL also ends all later measurements for
        // this host.
        res.compared = true;
        res.androidConnTime = androidTime;
        res.androidDnsTime = androidDNSTime;
        res.androidTimeout = androidTimeout;
        
        String ipUrl = "";
        String androidIpUrl = "";
        try {
            URL url = new URL(surl);
            host = url.getHost();
            URL nurl = new URL(url.getProtocol(),res.spduIP,url.getPort(),url.getFile());
            ipUrl = nurl.toString();
            
            nurl = new URL(url.getProtocol(),res.androidIP,url.getPort(),url.getFile());
            androidIpUrl = nurl.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        
        new SingleTask(new SpduIPMeasureTask(host, ipUrl, androidIpUrl,res),3).start();
        
    }
    static String report(DnsResult res){
        TaoLog.Logd(TAG, "spdu diff android time:" + res.androidConnTime + ",spdu " + res.spduResult
                +", spdu time:" + res.spduTime);
        // Eight comma-separated fields: system IP, HTTP DNS IP, system connect time, system DNS
        // time, system timeout flag, spduTime, spduResult, androidResult.
        return "" + res.androidIP +"," + res.spduIP +"," + res.androidConnTime + "," + res.androidDnsTime+","+res.androidTimeout+"," + res.spduTime + "," + res.spduResult + "," + res.androidResult;
    }
    
    
    static void onConnError(String host)
    {
    	TaoLog.Logw("TaoSdk.ApiRequest", "spdy httpdns onConnError for host:"+host);

    	// Passes the host to HttpDns only; nothing in hostMap changes.
    	HttpDns.getInstance().SetErrorByHost(host);

    }
    
    /**
     * Returns null when HttpDns gives no IP or throws; otherwise the port is fixed at 80 and
     * supportSpdy comes from HttpDns for that IP.
     */
    static HttpDnsResult getHttpDnsResult(String host)
    {
    	try{
    		String ip =	HttpDns.getInstance().getIpByHttpDns(host);
    		if(ip==null || ip.length()<1)
    		{
    			TaoLog.Logw("TaoSdk.ApiRequest", "spdy httpdns return ip null for host:"+host);
    			return null;
    		}
    		HttpDnsResult res = new HttpDnsResult();
    		res.ip = ip;
    		res.port = 80;
    		res.supportSpdy = HttpDns.getInstance().isSupportSpdy(res.ip);
    		res.host = host;
    		return res;
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}
    }

}
