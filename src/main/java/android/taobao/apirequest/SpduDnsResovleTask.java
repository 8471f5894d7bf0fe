/*
 * Background job started by onGotAndroidDNS that fills in a host's HTTP DNS IP in its shared
 * DnsResult and caches whether it differs from the system IP.
 */
package android.taobao.apirequest;

import android.taobao.util.TaoLog;

import com.taobao.statistic.TBS;

class SpduDnsResovleTask implements Runnable {
    String mHost;
    DnsResult mRes;
    SpduDnsResovleTask(String host,DnsResult res)
    {
        mHost = host;
        mRes = res;
    }
    @Override
    public void run() {
        try {
            // If this throws, spduIP keeps the in-flight marker, so onGotAndroidDNS never starts
            // another resolve for the host.
            mRes.spduIP = SpdnDnsMgr.dnsResolve(mHost);
            mRes.diffIP = SpdnDnsMgr.checkDiffIP(mHost);
            if(mRes.diffIP)
            {
                TaoLog.Logw(SpdnDnsMgr.TAG, "different ip for host:"+mHost
                        +" android:"+mRes.androidIP+", spdu:"+mRes.spduIP);
            }
        } catch (Exception e) {
            TBS.Adv.onCaughException(e);
            e.printStackTrace();
        }
        catch (UnsatisfiedLinkError e) {
        	TBS.Adv.onCaughException(e);
        	e.printStackTrace();
        }
        catch(Error e)
        {
        	e.printStackTrace();
        }
        
    }
    
}
