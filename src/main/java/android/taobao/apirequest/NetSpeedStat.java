/*
 * Tracks network traffic statistics in a process-wide singleton. onConnStart and onConnEnd bracket
 * each connection and update three StatRecord counters: one for all connections, one for type 1
 * and one for every other type. Each counter is guarded by its own monitor. A record measures busy
 * time, the wall-clock spans during which at least one of its connections is open, along with
 * bytes received and connection counts. report() periodically commits these figures, plus the
 * connection-reuse totals gathered by eventFromSpdu, as statistics events and then resets the
 * records; separately, onSpdyConnError counts errors per IP in mIPs, which isSpdyDowngrade
 * consults.
 */
package android.taobao.apirequest;

import android.taobao.util.NetWork;
import android.taobao.util.TaoLog;

import com.spdu.util.SpduEvent;
import com.spdu.util.SpduEventListener;
import com.taobao.statistic.TBS;

import java.util.concurrent.ConcurrentHashMap;

public class NetSpeedStat implements SpduEventListener{

    
    boolean DEBUG = false;
    
    /**
     * Counters for one category of connections; onConnStart, onConnEnd and report read and write
     * them only while holding this record's own monitor.
     */
    class StatRecord
    {
        /**
         * count is not cleared, so connections still open across a reset bring it back to zero
         * when they end; their time is counted from the reset on.
         */
        void reset(){
            // If nothing is open, timing stays off with startTime 0 until the next onConnStart
            // opens a new span.
            calTiming = count > 0;
            startTime = calTiming ? System.currentTimeMillis() : 0;
            totalCount = 0;
            maxCount = 0;
            spendTime = 0;
            totalSpdySize = 0;
            totalHttpSize = 0;
        }
        
        /**
         * True while a busy span is open, that is, from count rising above zero until it falls
         * back to zero.
         */
        private boolean calTiming = false;
        private long startTime = 0;
        /**
         * Connections currently open; totalCount counts finished ones and maxCount is the peak of
         * count since the last reset.
         */
        private int count = 0;
        private int totalCount = 0;
        private int maxCount = 0;
        
        /**
         * Sum of closed busy spans in milliseconds; speedReport adds the still-open span on the
         * fly without storing it.
         */
        private long spendTime = 0;
        private long totalSpdySize= 0;
        private long totalHttpSize = 0;
    }
    StatRecord totalRecord = new StatRecord();
    StatRecord httpRecord = new StatRecord();
    StatRecord spdyRecord = new StatRecord();
 
    /**
     * SPDY bytes received since the instance was created; reset() does not touch it, and
     * onSpdyConnError uses it to decide whether to keep counting errors.
     */
    private long accumulateSpdySize = 0;

    public static NetSpeedStat instance(){  
        return SingletonHolder.instance;  
    }  
    /**
     * Holder idiom: the instance is built when instance() first loads this class.
     */
    private static class SingletonHolder{  
        private static NetSpeedStat instance = new NetSpeedStat();  
    }  
	/**
	 * Error count per IP from onSpdyConnError: 0 to 3 while counting, -1 once the downgrade event
	 * has been committed.
	 */
	private final ConcurrentHashMap<String, Integer> mIPs = new ConcurrentHashMap<String, Integer>(16);

	/** 检查spdy ip是否已降级。
	 */
	public boolean isSpdyDowngrade(String ip) {
		// Any entry counts, so an IP is reported as downgraded from its first counted error on,
		// not only after reaching -1.
		return mIPs.containsKey(ip);
	}
	
    public void onConnStart(String url, int type) {
        synchronized (totalRecord) { 
            // Opens a busy span only on the 0 to 1 transition; later starts join the running span.
            if(!totalRecord.calTiming){
                totalRecord.calTiming = true;
                totalRecord.startTime = System.currentTimeMillis();
            }
            totalRecord.count++;
            if(totalRecord.count > totalRecord.maxCount){
                totalRecord.maxCount = totalRecord.count;
            }
        }
        TaoLog.Logv("spdu_netspeed","@@@onConnStart totalRecord.totalcount:"+totalRecord.totalCount + " url = "+url +", startTime" +totalRecord.startTime);
        switch (type) {
            // spdy connection
            case 1:
                // The break inside the synchronized block still leaves the switch, so type 1
                // touches only spdyRecord and any other type only httpRecord.
                synchronized (spdyRecord) {
                    if(!spdyRecord.calTiming){
                        spdyRecord.calTiming = true;
                        spdyRecord.startTime = System.currentTimeMillis();
                        TaoLog.Logv("spdu_netspeed","onConnStart spdy startTime" + spdyRecord.startTime);
                    }
                    spdyRecord.count++;
                    if(spdyRecord.count > spdyRecord.maxCount){
                        spdyRecord.maxCount = spdyRecord.count;
                    }
                    break;
                }
            default:
                synchronized (httpRecord) {  
                    if(!httpRecord.calTiming){
                        httpRecord.calTiming = true;
                        httpRecord.startTime = System.currentTimeMillis();
                        TaoLog.Logv("spdu_netspeed","onConnStart http: startTime" +httpRecord.startTime);
                    }
                    httpRecord.count++;
                    if(httpRecord.count > httpRecord.maxCount){
                        httpRecord.maxCount = httpRecord.count;
                    }
                    break;
                    }
        }
    }
    
    public void clear(){
    	// Forgets all per-IP error counts, so isSpdyDowngrade returns false for every IP until new
    	// errors arrive.
    	mIPs.clear();
    }
    
    public void onConnEnd(String url, int type, ApiResult res) {
        
        // Size is the length of the response body bytes; a null result or body counts as 0 bytes
        // but still closes the connection.
        long size = 0;
        if(res!=null) {
            if(null != res.bytedata) {
                size = res.bytedata.length;
            }
        }
        
        synchronized (totalRecord) {  
            totalRecord.count--;
            totalRecord.totalCount++;
            // Bytes are split by how the response was actually fetched, not by the type argument.
            if(res!=null && res.isUseSpdy()){
                totalRecord.totalSpdySize += size;
                accumulateSpdySize += size;
            }
            else{
                totalRecord.totalHttpSize += size;
            }
            // Closing the last open connection ends the span; e.g. A open 0 to 100 ms and B 50 to
            // 150 ms form one span, so spendTime grows by 150, not 200.
            if(totalRecord.count == 0){
                totalRecord.calTiming = false;
                totalRecord.spendTime += (System.currentTimeMillis() -totalRecord.startTime);
            }
        }
        switch (type) {
            // spdy connection
            case 1:
                synchronized (spdyRecord) {  
                    spdyRecord.count--;
                    spdyRecord.totalCount++;
                    if(res!=null && res.isUseSpdy()){
                        spdyRecord.totalSpdySize += size;
                    }
                    else{
                        TaoLog.Logw("TaoSdk.ApiRequest", "spdy connEnd: should spdy way!");
                        spdyRecord.totalHttpSize += size;
                    }
                    
                    if(spdyRecord.count == 0){
                        spdyRecord.calTiming = false;
                        spdyRecord.spendTime += (System.currentTimeMillis() -spdyRecord.startTime );
                    }
                    break;
                }
            default:
                synchronized (httpRecord) {  
                    httpRecord.count--;
                    httpRecord.totalCount++;
                    // The other-type record files every byte as HTTP regardless of isUseSpdy.
                    httpRecord.totalHttpSize += size;
                    if(httpRecord.count == 0){
                        httpRecord.calTiming = false;
                        httpRecord.spendTime += (System.currentTimeMillis() -httpRecord.startTime);
                    }
                    break;
                }
        }
        TaoLog.Logv("spdu_netspeed","onConnEnd url:" + url);
       TaoLog.Logv("spdu_netspeed","@@@ onConnEnd total count: " +totalRecord.count + ", totalcount:" + totalRecord.totalCount + ", total size:" + (totalRecord.totalSpdySize + totalRecord.totalHttpSize) +",time:"+totalRecord.spendTime + ",url: " +url);
       TaoLog.Logv("spdu_netspeed","onConnEnd spdy count: " +spdyRecord.count + ", totalcount:" + spdyRecord.totalCount + ", spdyRecord size:" + (spdyRecord.totalSpdySize ) +",time:" +spdyRecord.spendTime);
       TaoLog.Logv("spdu_netspeed","onConnEnd http count: " +httpRecord.count + ", totalcount:" + httpRecord.totalCount + ", httpRecord size:" + (httpRecord.totalHttpSize) +",time:"+httpRecord.spendTime);
    }

    /**
     * Runs only while the network is available and ignores code 404. With more than 1024 SPDY
     * bytes seen, an IP's count goes 1, 2, 3 on its first three errors, and the fourth commits
     * event 29999 type 1 and stores -1. With 1024 or fewer, the first error commits at once. After
     * -1, further errors return early.
     */
    public synchronized void onSpdyConnError(String ip,int errCode, String desc){
    	boolean net = NetWork.isNetworkAvailable(ApiRequestMgr.getInstance().m_Context);
        if (net) {
			switch (errCode) {
			case 404:
				break;
			default:
				if(!mIPs.containsKey(ip))
				{
					TaoLog.Logw("TaoSdk.ApiRequest", "spdy downgrade for ip:," +"code:"+errCode + ",des=" +desc );
					// A new IP starts at 0 and is counted by the step below in the same call.
					mIPs.put(ip, new Integer(0));
				}
				Integer errorCount = mIPs.get(ip);
				if (errorCount != null) {
					if (errorCount < 0) {
						break;
					}
					if (errorCount < 3 && accumulateSpdySize>1024*1) {
						errorCount = errorCount + 1;
						mIPs.put(ip, errorCount);
					} else {
						TBS.Ext.commitEvent(29999,1,errCode,"des:" + desc + ",ip:" + ip+",r="+speedReport());
						mIPs.put(ip, -1);
					}
				}
				break;
			}
        }
    }  
 
    /**
     * Builds six comma-separated values: total bytes, total busy ms, type 1 SPDY bytes, type 1
     * busy ms, other-type HTTP bytes, other-type busy ms. For a record whose span is still open,
     * the time since startTime is added without closing the span.
     */
    String speedReport(){
        long totalst = 0; 
        if(totalRecord.calTiming){
            totalst += (System.currentTimeMillis() -totalRecord.startTime);
        }
        long spdyts = 0; 
        if(spdyRecord.calTiming){
            spdyts += (System.currentTimeMillis() -spdyRecord.startTime);
        }
        
        long httpts = 0;
        if(httpRecord.calTiming){
            httpts += (System.currentTimeMillis() -httpRecord.startTime);
        }
       return (totalRecord.totalSpdySize + totalRecord.totalHttpSize) +","+
                     (totalRecord.spendTime + totalst) +","+
                     + spdyRecord.totalSpdySize +"," +
                     (spdyRecord.spendTime + spdyts) + "," +
                     httpRecord.totalHttpSize + "," +
                     (httpts + httpRecord.spendTime);
    }
    long lastReportTime = -1;
    /**
     * Throttled to one run per 60 seconds: the first call always runs and stamps lastReportTime,
     * and later calls within 60 s of the stamp return without doing anything.
     */
    public void report(boolean bBeforeDestroy){
       
    	if(lastReportTime ==-1)
    	{
    		lastReportTime = System.currentTimeMillis();
    	}else
    	{
    		if(System.currentTimeMillis() -lastReportTime > 60 * 1000)
    		{
    			lastReportTime = System.currentTimeMillis();
    		}else
    		{
    			return;
    		}
    	}
    	TaoLog.Logw("spdu_netspeed", "conn resue stat  spdy:" + tcpreuse +", count:" + tcpcount);
    	// Reuse totals are committed and cleared only when bBeforeDestroy is set; otherwise they
    	// keep accumulating across reports.
    	if(tcpcount>0 && bBeforeDestroy)
    	{
    		TBS.Ext.commitEvent(29999,2,tcpreuse,tcpcount);
    		tcpcount = 0;
    		tcpreuse = 0;
    	}
        // Holds totalRecord while taking each of the other two monitors; the other methods never
        // hold two record monitors at once, so this nesting inverts no other lock order.
        synchronized (totalRecord) { 
            // Event 29999 type 3 is committed only if bytes were received since the last reset.
            if(totalRecord.totalSpdySize + totalRecord.totalHttpSize > 0)
            {
               TBS.Ext.commitEvent(29999,3,speedReport());
            }
            
            TaoLog.Logw("spdu_netspeed", "conn speed stat  total size:" + (totalRecord.totalSpdySize + totalRecord.totalHttpSize) +
                     ", total time:" + totalRecord.spendTime + ", spdy size:" + spdyRecord.totalSpdySize+" ,spdy time:" +spdyRecord.spendTime + ", http size: " + httpRecord.totalHttpSize+", http time:" + httpRecord.spendTime );
            TaoLog.Logw("spdu_netspeed", "conn count stat spdy count:" + spdyRecord.totalCount + ", http Count:" + httpRecord.totalCount+" ,peekCount:"+totalRecord.maxCount);
            totalRecord.reset();
            synchronized (spdyRecord) {
                spdyRecord.reset();
            }
            synchronized (httpRecord) {
                httpRecord.reset();
            }
        }
    }
    /**
     * Sum of reusability values and number of reuse events since the last report that cleared
     * them.
     */
    private long tcpreuse = 0;
    private long tcpcount = 0;
    
    /** 提交连接复用率。
     * {@hide}
     */
    public void eventFromSpdu(SpduEvent event)
    {
        if(null == event )
        {
            return;
        }
        // Only connection-reusability events are counted; a null event and other types are
        // ignored.
        switch (event.getEventType()) {
            case CONNECTIONREUSABILITY:
		        tcpreuse += event.getReusability();
		        tcpcount++;
		        break;
        default:
            break;
        }
    }
}
