/*
 * Resolves host names to IP addresses through a shared expiring cache, so concurrent callers for
 * one host start only one lookup. resolveHost checks url_Map. The first caller for a host marks it
 * in url2ip_Map and runs doResolve on the shared thread pool with a timeout, while later callers
 * poll the cache instead. resolveIPFromHost does the actual lookup and, under the url_Map lock,
 * stores any non-empty address and clears the url2ip_Map marker. preResolveDNS warms the cache in
 * the background through DNSPreResolver, which drains a host queue with one worker and adds a
 * second when a host stalls. Slow lookups and pre-resolve runs are reported as
 * ApiConnector.SingleConnStat records.
 */
package android.taobao.apirequest;

import android.taobao.common.SDKConfig;
import android.taobao.common.SDKConstants;
import android.taobao.util.ExpiringMap;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class DNSResolver
{
    /**
     * Hosts whose lookup is owned by a caller right now, with the host as both key and value.
     * Every read and write here holds the url_Map lock.
     */
    public static HashMap<String, String> url2ip_Map = new HashMap<String, String>();
    /**
     * Host-to-address cache whose entries expire after the interval set in the static block; every
     * access in this class holds its monitor.
     */
    public static ExpiringMap<String, String> url_Map = new ExpiringMap<String, String>();
    /**
     * Shared by resolveHost, the pre-resolver and its workers; a cached pool creates threads as
     * needed, so a lookup stuck in the system resolver does not queue later tasks behind it.
     */
    public static final ExecutorService THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();
    public static final int DEFAULT_EXPIRE_INTERVAL = 3600*24;

    /**
     * Written by resolveHost on the calling thread and read by doResolve on a pool thread, so
     * resolveTime counts from the resolveHost call. It is per instance, so overlapping calls on
     * one instance overwrite it.
     */
    volatile long m_startTime = 0;
    /**
     * Reset to 0 by each resolveHost; each doResolve takes the next value as its threadTag.
     */
    AtomicInteger m_threadTag = new AtomicInteger(0);
    volatile int m_retry;

	/**
	 * Meaning of resolveTime: 0 or more is elapsed milliseconds, -1 means resolveHost stopped
	 * waiting, -2 means the lookup failed; resolveHost caches an address only for values of 0 or
	 * more.
	 */
	public static final long RESOLVE_TIME_NONE = 0;
	public static final long RESOLVE_TIME_TIMEOUT = -1;
	public static final long RESOLVE_TIME_ERROR = -2;

    public static final String HTTP_MONITOR_NDSRES = "httpMonitorDNSRes";

    @Deprecated
    public static String[] DEFAULT_PRERESOLVE_HOST=new String[]{
		"api.m.shop.example", "m.shop.example","s.m.shop.example", //API
		"gwl01.cdn-a.example","img01.imgcdn.example","img02.imgcdn.example","img03.imgcdn.example","img04.imgcdn.example", //not wireless image
		"img2012.i01.wimg.shop.example", "img2012.i02.wimg.shop.example", "img2012.i03.wimg.shop.example", "img2012.i04.wimg.shop.example", //wireless image
		"q.i01.wimg.shop.example", "q.i02.wimg.shop.example", "q.i03.wimg.shop.example", "q.i04.wimg.shop.example",     //focus image
		"h5.m.shop.example", "api.s.m.shop.example"
	};

    /**
     * An empty or null config value keeps 3600*24 = 86400; any other value must parse as an int,
     * or class initialization fails. The expirer is started once for the class.
     */
    static
    {
		String interval = SDKConfig.getInstance().getDnsExpireInterval();
		int expireInterval = DEFAULT_EXPIRE_INTERVAL;
		
		if (TextUtils.isEmpty(interval) == false)
			expireInterval = Integer.parseInt(interval);
	
		url_Map.setExpirationInterval(expireInterval);
		url_Map.getExpirer().startExpiring(); // 开启定时任务
	}

    /**
     * Joins every address's toString with a trailing comma, e.g. two addresses give "a,b,"; an
     * unknown host yields an empty string.
     */
    private static String getIp(String url)
    {
        StringBuilder vaule = new StringBuilder();

        try
        {
            InetAddress[] inetAddresses = InetAddress.getAllByName(url);

            if (inetAddresses != null)
            {
                for(int j=0; j<inetAddresses.length; j++)
                {
                    vaule.append((inetAddresses[j]).toString()).append(",");
                }
            }
            
            TaoLog.Logi("TAG", vaule.toString());
        }

        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }

        return vaule.toString();
    }

	/**
	 * Never throws. A timeout of 0 or less returns an empty result at once. A cache hit returns
	 * isCached=1 with the cached address. Otherwise the first caller runs the lookup on the pool
	 * and waits up to timeout ms, while concurrent callers poll the cache.
	 */
	public DNSReSolverResult resolveHost(String url, long timeout)
	{
		DNSReSolverResult result = new DNSReSolverResult();
		if(timeout<=0)
			return result;

        // Reset before taking the lock, so doResolve's timing and tag count start from this call.
        m_startTime = System.nanoTime();
        m_threadTag.set(0);

        // we are the first to resolve the host
        boolean isNeedResolve = false;
		// The cache check and the claim on the host happen in one critical section, so two callers
		// cannot both claim the same host.
		synchronized (url_Map) 
		{
    		if(isDNSCached(url))
    		{
    			result.isCached=1;
                result.ip = url_Map.get(url);
                
    			return result;
    		}

			if(!url2ip_Map.containsKey(url))
            {
                url2ip_Map.put(url, url);
				isNeedResolve = true; // 标记这个线程解析
            }
		}

		// Up to 100 sleeps of timeout/50 ms, so a waiter can block about twice timeout; e.g.
		// timeout 1000 gives 100 checks 20 ms apart. Below 50 the sleep is 0 and the checks run
		// back to back. If the address never appears, the result keeps ip "" and resolveTime 0.
		if(!isNeedResolve)
		{
			// some one is resolving DNS, do not wait too long
			for(int i=0;i<50*2;i++)                  
			{
				try
				{
					Thread.sleep(timeout/50);             // sleep to wait dns cache
				}
				catch (InterruptedException e) {}
				
				synchronized (url_Map) 
				{
					if(!url_Map.containsKey(url))
						continue;
					
					TaoLog.Logi("ApiConnector", "dns succed:" + url_Map.get(url));
					result.ip = url_Map.get(url);
					
					return result;
				}
			}
			
			return result;          // The other resolve is not succes
		}

        // The task is not cancelled on timeout, so it keeps running, and resolveIPFromHost still
        // caches its address when it finishes.
        Future<DNSReSolverResult> ft = THREAD_POOL_EXECUTOR.submit(new DNSResolveCallable(url));

        try
        {
            // On success, result becomes doResolve's own object, whose resolveTime is -2 if the
            // lookup failed.
            result = ft.get(timeout, TimeUnit.MILLISECONDS);
        }

        catch (TimeoutException e)
        {
            TaoLog.Logi(HTTP_MONITOR_NDSRES, "DNS resolved timeout :" + timeout);       // not wait too long
            // result is still the empty object made above, now marked -1 with ip "".
            result.resolveTime = RESOLVE_TIME_TIMEOUT;
        }

        catch (Exception e)
        {
            TaoLog.Loge(HTTP_MONITOR_NDSRES, "DNS resolved error!");
            result.resolveTime = RESOLVE_TIME_ERROR;
        }

        finally
        {
            // finally , cache the result
            synchronized (url_Map) 
            {
                // The marker is removed in every case, so a later call can claim the host again
                // after a timeout or error.
                if(result.resolveTime >= 0)
                {
                    url_Map.put(url, result.ip);
                }

                url2ip_Map.remove(url);
            }
        }

        return result;
	}

    /**
     * Pool task for resolveHost. As an inner class it makes doResolve read this instance's
     * m_startTime and m_threadTag; it passes no task, so doResolve skips its set step.
     */
    class DNSResolveCallable implements Callable<DNSReSolverResult>
	{
		String mHost = null;
		
		public DNSResolveCallable(String host){
			this.mHost = host;
		}
		
		@Override
		public DNSReSolverResult call() throws Exception
		{
			return doResolve(null, mHost);
		}
	}

    /**
     * Makes FutureTask.set public, so a running callable can hand its result to the task directly.
     */
    protected class SetFutureTask<V> extends FutureTask<V>
    {
        public SetFutureTask( Callable<V> callable )
        {
            super(callable);
        }

        @Override
        public void set(V v)
        {
            super.set( v );
        }
    }

    public class DNSReSolverResult
    {
        /**
         * Milliseconds since resolveHost began, or one of the RESOLVE_TIME codes.
         */
        public long resolveTime = 0;
        /**
         * Order in which doResolve ran since the last reset by resolveHost; 0 when doResolve was
         * never reached.
         */
        public int threadTag = 0;
        /**
         * 1 when the address came from url_Map, otherwise 0.
         */
        public int isCached = 0;
        public String ip = "";
    }

    /**
     * Always returns a result rather than throwing. A cache hit, or an address longer than two
     * characters, returns with a non-negative resolveTime. Anything else, including an exception,
     * falls through to the -2 at the end.
     */
    private DNSReSolverResult doResolve(final SetFutureTask<DNSReSolverResult> task, String url)
    {
        // Snapshots kept for a possible DNSReport; _dnsCount is replaced by the incremented value
        // if a real lookup starts.
        int _wholeReferCnt = ApiConnector.whole_process_reference_count.get();
        int _dnsCount = ApiConnector.dns_reference_count.get();
        long _startTime = m_startTime;
        int _retry = m_retry;
        AtomicInteger _dnsReferCount = null;

        // construct a result object to return
        DNSReSolverResult _result = new DNSReSolverResult();
        _result.threadTag = m_threadTag.incrementAndGet();

        try         // try to resolve
        {
            String ip = "";

            // check cache at fist
            synchronized (url_Map)
            {
                // Checked again because another lookup may have filled the cache after
                // resolveHost's check and before this pool thread started.
                if(isDNSCached(url))
                {
                    _result.resolveTime = (System.nanoTime() - _startTime) / 1000000;
                    _result.isCached = 1;
                    _result.ip = url_Map.get(url);

                    // just return to caller
                    return _result;
                }
            }

            // resolve the host
            _dnsReferCount = ApiConnector.dns_reference_count;
            // The finally block decrements only when this line was reached, and nulls the
            // reference so it decrements once.
            _dnsCount = _dnsReferCount.incrementAndGet();
            ip = resolveIPFromHost(url);

            // check result - ip
            if( ip != null && ip.length() > 2 )
            {
                _result.resolveTime = (System.nanoTime() - _startTime) / 1000000;
                _result.ip = ip;
                
                // inform the spdn
                SpdnDnsMgr.onGotAndroidDNS(url, ip, _result.resolveTime);

                return _result;
            }
        }
        catch (Exception e)
        {
            TaoLog.Loge(HTTP_MONITOR_NDSRES, "DNS resoved error:" + e.getMessage());
        }
        finally
        {
            // first , hand the result to the task
            if( task != null )
            {
                synchronized (task)
                {
                    task.set(_result);          // set for caller
                }
            }

            // second , release dns reference count
            if( null != _dnsReferCount )
            {
                _dnsReferCount.decrementAndGet();

                // avoid repeat decrement
                _dnsReferCount = null;
            }

            // third , report if too long
            if (_result.resolveTime > ApiConnector.DNS_TIMEOUT_THRESHOLD)
            {
                DNSReport(url, _wholeReferCnt, _dnsCount, _retry, _result);
            }
        }

        // by default , the exception occurs. -2
        _result.resolveTime = RESOLVE_TIME_ERROR;

        return _result;
    }

    /**
     * Fills a SingleConnStat from the entry snapshots and the result, logs its report string and
     * sends it through ApiConnector.reportSingleStatToTBS.
     */
    private void DNSReport(String url, int wholeReferCnt, int dnsCount, int retry, DNSReSolverResult result)
    {
        ApiConnector.SingleConnStat singleStat = new ApiConnector.SingleConnStat();
        singleStat.m_siIsDNSTimeout = 2;
        singleStat.m_siDNSTime = result.resolveTime;
        singleStat.m_siWholeProcessReferCount = wholeReferCnt;
        singleStat.m_siDNSReferCount = dnsCount;
        singleStat.m_host = url;
        singleStat.m_siIsRetry = retry;
        singleStat.m_siExceptionErroCode = SDKConstants.CODE_DNSTHREAD_TIMEOUT;
        singleStat.m_siExceptionMessage = "dnsthreadpost";
        singleStat.m_siDNSThreadTag = result.threadTag;
        singleStat.m_siIsDNSCached = result.isCached;
        TaoLog.Logi("httpMonitorResult", singleStat.report());
        // Commit our single stat report
        ApiConnector.reportSingleStatToTBS(singleStat);
    }

	/**
	 * Callers hold the url_Map lock; only the presence of the key is tested.
	 */
	protected boolean isDNSCached(String url)
	{
		return url_Map.containsKey(url);
	}

    /**
     * Copies the list into an array for the array form; a null or empty list does nothing.
     */
    @Deprecated
    public static void preResolveDNS(List<String> hosts){
    	if(null == hosts || hosts.size()<1 ){
    		return;
    	}
    	
    	String[] hosts_list = new String[hosts.size()];
    	hosts.toArray(hosts_list);
    	preResolveDNS(hosts_list);
    }
    
    /**
     * Runs at most one pre-resolve per second. Reading and updating LAST_UPDATETIME share the
     * DNSPreResolver class lock, so of two calls less than 1,000,000,000 ns apart only the first
     * schedules work. A throttled call is dropped, not deferred.
     */
    public static void preResolveDNS(String[] hosts)
    {
        if(null == hosts || hosts.length<1 )
        {
            return;
        }

        synchronized (DNSPreResolver.class)
        {
            if(System.nanoTime()-(DNSPreResolver.LAST_UPDATETIME) < DNSPreResolver.UPDATE_MIN_INTERVAL_TIME)
            {
                TaoLog.Loge("TaoApplication", "won't run");
                return;
            }

            DNSPreResolver.LAST_UPDATETIME = System.nanoTime();
        }

        // Returns at once; the DNSPreResolver submits its own workers to this same pool.
        THREAD_POOL_EXECUTOR.execute(new DNSPreResolver(hosts));
    }

    /**
     * One pre-resolve run: a queue of hosts drained by a first worker, plus at most one more
     * worker if the first seems stuck on one host.
     */
    public static class DNSPreResolver implements Runnable
    {
        public static final String LOG_TAG = "DNSPreResolver";
        /**
         * How long each turn of doPreResolve waits on the first worker before checking whether the
         * queue moved.
         */
        public static final long DNS_RESOLVE_WAITTIME = 200; // 200ms
        //update at most per second.
        public static long LAST_UPDATETIME = 0;
        /**
         * One second in nanoseconds, compared against System.nanoTime differences.
         */
        public static final long UPDATE_MIN_INTERVAL_TIME=1000000000;

        /**
         * Hosts no worker has taken yet; all workers of one run poll it until it is empty.
         */
        protected BlockingQueue<String> mHostQueue;
        /**
         * Workers counted so far. doPreResolve counts the first after submitting it, and the final
         * value is reported as the thread tag.
         */
        protected AtomicInteger mThreadCount = new AtomicInteger(0);
        protected String mBlockingHost = "";

        class DNSResolveWorker implements Callable<String>
        {
            @Override
            public String call() throws Exception
            {
                String host = null;

                while(true)
                {
                    host = mHostQueue.poll();

                    // While exactly one worker is counted, each polled host (null at the end) is
                    // stored. Once a second worker is counted, it keeps the host the queue was
                    // stuck on.
                    if(mThreadCount.get()==1){              //Only the First Thread reports the timeconsuming
                        mBlockingHost=host;
                    }
                    
                    if(host == null){
                        break;
                    }
                    
                    Long start = System.nanoTime();
                    // resolveIPFromHost caches the address itself and returns "" on failure
                    // instead of throwing, so one bad host does not end the loop.
                    resolveIPFromHost(host);
                    TaoLog.Logd(LOG_TAG, Thread.currentThread().getId()+": resolved: "+host+", time:"+(System.nanoTime()-start)/1000000);
                }

                return "finished";
            }
        }

        /**
         * Capacity equals hosts.length, so add never overflows; null and empty entries are
         * dropped. A null array leaves mHostQueue null.
         */
        public DNSPreResolver(String[] hosts)
        {
            if(null == hosts){
                return;
            }

            mHostQueue = new LinkedBlockingQueue<String>(hosts.length);
            for(String host:hosts){
                if(null != host && !"".equals(host)){
                    mHostQueue.add(host);
                }
            }
        }

        protected Future<String> startTask(){
            return THREAD_POOL_EXECUTOR.submit(new DNSResolveWorker());
        }


        @Override
        public void run()
        {
            try {
                // Short delay before starting; an interrupt only cuts it short.
                Thread.sleep(100);
            }
            catch (InterruptedException e) {}
            TaoLog.Loge("TaoApplication", "will run");
            doPreResolve();
        }

        public void doPreResolve()
        {
            doPreResolve(startTask());
        }

        /**
         * Waits on the first worker in 200 ms turns. If a turn times out and the queue has the
         * same non-zero size as before, the worker is taken to be stuck, so one extra worker
         * starts and waiting ends; e.g. 5 left before and after triggers it, 5 then 3 does not. A
         * failed worker is replaced the same way.
         */
        protected void doPreResolve(Future<String> ftStartTask)
        {
            if(null == ftStartTask){
                return;
            }

            Long start = System.nanoTime();

            ApiConnector.SingleConnStat stat = new ApiConnector.SingleConnStat();

            Future<String> futureNewTask = null;

            mThreadCount.incrementAndGet();

            boolean finished = false;
            while(!finished){
                // Size before the wait; it shrinks each time a worker polls its next host.
                int old_size = mHostQueue.size();

                try {
                    ftStartTask.get(DNS_RESOLVE_WAITTIME, TimeUnit.MILLISECONDS);
                    finished = true;
                } catch (TimeoutException e) {
                    TaoLog.Loge(LOG_TAG, Thread.currentThread().getId()+": timeout");
                } catch(Exception e){
                    TaoLog.Loge(LOG_TAG, e.getMessage());
                    stat.m_siExceptionErroCode = SDKConstants.CODE_DNSPRE_EXCEPTION;
                    stat.m_siExceptionMessage = e.getMessage();

                    // The replacement drains whatever the failed worker left in the queue.
                    mThreadCount.incrementAndGet();
                    futureNewTask = startTask();
                    break;
                }

                // the current host blocks the queue, start another worker
                if(!finished && old_size == mHostQueue.size() && old_size != 0) {
                    mThreadCount.incrementAndGet();
                    futureNewTask = startTask();
                    break;
                }
            }

            // Blocks without limit on both workers, so the measured time covers the whole queue.
            if(!finished){
                stat.m_host = mBlockingHost;         //Give up Waiting
                try{
                    ftStartTask.get();
                    if(futureNewTask != null){
                        futureNewTask.get();
                    }
                }catch(Exception e){}
            }

            // Elapsed milliseconds for the whole run, including any unbounded wait above.
            stat.m_siDNSTime = (System.nanoTime() - start)/1000000;
            stat.m_siIsDNSTimeout = 3;
            stat.m_siDNSThreadTag = mThreadCount.get();

            TaoLog.Logd(LOG_TAG, stat.report());
            // The log line is always written; the report is sent only when ApiConnector.isSend
            // allows it for SAMPLE_FREQUENCY_NUM.
            if(ApiConnector.isSend(ApiConnector.SAMPLE_FREQUENCY_NUM))
            {
                ApiConnector.reportSingleStatToTBS(stat);
            }
        }
    }

    /**
     * Looks up the value DnsChecker.getIp gives for host and returns its text address, or "" on
     * any failure. The finally block caches a non-empty result and clears the host's url2ip_Map
     * marker, which lets resolveHost's waiting callers see an address even after the owning caller
     * timed out.
     */
    public static String resolveIPFromHost(String host)
    {
        String result = "";
        InetAddress ia = null;

        try
        {
            ia = InetAddress.getByName(DnsChecker.getIp(host));

            if (ia != null)
            {
                result = ia.getHostAddress();
            }
        } 
        catch (UnknownHostException ue)
        {
            result = "";
            TaoLog.Logw("TaoSdk.ApiRequest", "DNS unknow host exception:" + host);
        }
        catch (Exception e)
        { 
        	result = "";
        	TaoLog.Logw("TaoSdk.ApiRequest", "DNS resovled exception!" + e.getMessage());
        }
        finally
        {
            synchronized (url_Map)
            {
                if ((result != null) && (result.length() > 0))
                {
                    url_Map.put(host, result);
                }

                // this is a the finally code of outside task
                // so , we remove it here
                url2ip_Map.remove(host);
            }
        }

        return result;
    }

    /**
     * Logs and delegates to the list form of preResolveDNS, so the same once-per-second throttle
     * applies.
     */
    @Deprecated
    public static void translateHost2ip(List<String> hosts)
    {
        TaoLog.Loge("DNSPreResolver", "preResolve");
        DNSResolver.preResolveDNS(hosts);
    }
}
