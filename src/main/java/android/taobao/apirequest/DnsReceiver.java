/*
 * Receives a broadcast carrying domain-to-address mappings and stores them in DnsChecker, doing
 * the work off the receiving thread. onReceive only wraps the intent in a WorkTask and starts it
 * through SingleTask. WorkTask.run ignores every action except the one string it checks and parses
 * entries with AppStateManager.ParserDomainIP. It turns each entry's raw address bytes into text,
 * then stores the list and commits a statistics event for each host it stores.
 */
package android.taobao.apirequest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.taobao.threadpool2.SingleTask;
import android.taobao.util.TaoLog;

import com.taobao.securityjni.bcast.AppStateManager;
import com.taobao.statistic.TBS;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class DnsReceiver extends BroadcastReceiver {
	private static final String TAG = "DnsReceiver";
	
	class WorkTask implements Runnable {
		private Intent intent;
		
		WorkTask(Intent intent){
			this.intent = intent;
		}
		
		@Override
		public void run() {
			String action = intent.getAction();
			
			if(action==null){
				return;
			}
			
			if(action.equals("setaobao.bbox.DNS")){      //DNS
		        ArrayList<AppStateManager.DoaminIP> ret = AppStateManager.ParserDomainIP(intent);
		        
		        if(ret==null){
		        	return;
		        }
		        
		        TaoLog.Logi(TAG, "ret :" + ret.toString());
		        
		        for (int i = 0; i < ret.size(); i++) {
                    Object o = ret.get(i);

                    // Entries with a null name or a null address array are skipped; a host is
                    // stored only if at least one of its address arrays was non-null.
                    if (o != null && o instanceof AppStateManager.DoaminIP) {
                        String host = null;
                        byte[][] ips = null;
                        ArrayList<String> ipList = null;
                        byte[] ipBytes = null;
                        AppStateManager.DoaminIP domainIp = (AppStateManager.DoaminIP) o;
                        host = domainIp.name;
                        ips = domainIp.ip;
                        if (host != null && ips != null) {
                            int len = ips.length;
                            ipList = new ArrayList<String>();
                            for (int j = 0; j < len; j++) {
                                ipBytes = ips[j];
                                if (ipBytes != null) {
                                    // InetAddress.getByAddress accepts 4 bytes for IPv4 or 16 for
                                    // IPv6; any other length makes ipToStr return null.
                                    String s = ipToStr(ipBytes, host);
                                    ipList.add(s);

                                    TaoLog.Logi("TAG", "ip str:" + s);
                                }
                            }
                        }
                        if(host!=null && ipList!=null && ipList.size()>0){
                            // Hands the host's whole address list to DnsChecker.setIps, then
                            // records the host and list in event 29011.
                            DnsChecker.setIps(host, ipList);
                            TBS.Ext.commitEvent(29011, "tag2," + "DNS Receiver:" + host + "," + ipList.toString()); 
                        }
                    }
                }
	        }
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The work runs on the task started here, so onReceive returns at once.
		new SingleTask(new WorkTask(intent), 2).start();
	}
	
	 private String ipToStr(byte[] ipBytes, String host){
	        if(ipBytes==null || host==null)
	        	return null;
	        
	        String hostStr = null;
	        
	        try {
				InetAddress addr = InetAddress.getByAddress(ipBytes);
				hostStr = addr.getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
            
	        return hostStr;
	}
}
