/*
 * Builds an MTOP request URL from an input object and parses the response bytes into an ApiResult.
 * getApiUrl runs preProcess, which reads public constant fields of inputObj by reflection
 * (VERSION, API_NAME, NEED_ECODE, ORIGINALJSON, NEED_SESSION). preProcess then adds the extra
 * parameter sets and the sid, and MTaoApiRequest builds the URL. The setters must be called before
 * getApiUrl, since preProcess reads their fields at that moment. syncPaser deserializes into
 * outDOClass with fastjson and maps the BaseOutDo ret array to an error code and text.
 */
package android.taobao.apirequest;

import android.taobao.common.SDKConfig;
import android.taobao.common.i.DLConnectorHelper;
import android.taobao.util.Parameter;
import android.taobao.util.TaoLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class MTOPConnectorHelper implements DLConnectorHelper {
    public static final String KEY = "KEY";
    public static final String VALUE = "VALUE";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAIL = "FAIL";
    public static final String ERR_CODE = "ERR_CODE";
    private static final String TAG = "MTOPConnectorHelper";
    protected ApiProxy.DataStrConvertor mConvertor ;
    private boolean mMachineCheck;
    /**
     * Read from SDKConfig when the helper is created; preProcess falls back to it when baseUrl is
     * null or blank.
     */
    protected String defaultBaseUrl = SDKConfig.getInstance().getGlobalBaseUrl();    
    protected boolean mSign = true;

    public MTOPConnectorHelper(Class<?> OutputDOClass) {
        super();
        if (OutputDOClass == null){
            TaoLog.Loge(TAG, "OutPutDOClass IS NULL");
        }
        this.outDOClass = OutputDOClass;
        this.baseUrl = null;        
    }
    
    /**
     * Unlike the one-argument constructor, this one writes no log for a null class.
     */
    public MTOPConnectorHelper(Class<?> OutputDOClass, String baseUrl) {
    	this.outDOClass = OutputDOClass;
        this.baseUrl = baseUrl;
    }    
    
    public void setMachineCheck(boolean machineCheck){
    	mMachineCheck = machineCheck;
    }
    
    /*
     * (non-Javadoc)
     * @see android.taobao.common.i.DLConnectorHelper#getApiUrl()
     */
    @Override
    public String getApiUrl() {        
        MTaoApiRequest request = preProcess();
        
        request.setConvertor(mConvertor);
        
        String finalRequestUrl = request.generalRequestUrl(mMachineCheck, baseUrl, mSign, mCustomTtid);
        TaoLog.Logd(TAG, "url:"+ finalRequestUrl);
        return finalRequestUrl;
    }
        
    protected String mNewSid;
    /**
     * 更新Sid
     * @param newSid
     */
    public void updateSid(String newSid){
        mNewSid = newSid;
    }
    
    /**
     * 请求默认直接将Sid更新为请求的Sid，如需自动更新可重载此函数  
     * @return
     */
    protected MTaoApiRequest preProcess(){
        MTaoApiRequest request = ReflectUtil.convert(inputObj, true);        
        // The sid always goes into the data params as a JSON string, so abc becomes "abc" with
        // quotes; further down it is also added as a plain parameter, but only in some cases.
        if(mNewSid != null){
            request.addDataParam("sid", JSON.toJSONString(mNewSid));
        }
        
        // The reflected fields are read only when inputObj is set; otherwise only the base URL,
        // the extra parameter sets and the sid are applied.
        if(inputObj!=null){
            Object versionObject = ReflectUtil.getPublicFieldValueByName("VERSION",inputObj);
            if (versionObject != null){
                String version = versionObject.toString();
                request.addParams("v", version);
            }
            Object apiObject = ReflectUtil.getPublicFieldValueByName("API_NAME",inputObj);
            if (apiObject!= null){
                // api keeps its value from an earlier call when the new input object has no
                // API_NAME.
                api = apiObject.toString();
                request.addParams("api", api);
            }                        
            // ecode needs both the NEED_ECODE flag and a provider taken from SDKConfig at
            // construction.
            if (needEcode(inputObj) && provider != null){
            	request.addParams("ecode", provider.getEcode());
            }
            if (needJsonType(inputObj)){
            	request.addParams("type", "originaljson");
            }
        }
        if (baseUrl == null || baseUrl.trim().length() == 0 ){
            // This writes the default into baseUrl itself, so getBaseUrl returns it afterwards.
            baseUrl = defaultBaseUrl;
        }
        // mDataParam comes from setParam and mParam from setExcludeDataParam; both are added after
        // the reflected values.
        if (mDataParam != null){
        	request.addDataParam(mDataParam.getKeyValueArray());
        }
        if (mParam != null){
        	request.addParams(mParam.getKeyValueArray());
        }
        
        if (mNewSid != null){
        	if (inputObj == null){
                request.addParams("sid", mNewSid);
            }else{
                // With an input object, sid becomes a top-level parameter only when the object
                // declares NEED_SESSION true.
                if (needSession(inputObj)){
                    request.addParams("sid", mNewSid);
                }
            }
        }
        return request;
    }

    protected boolean needSession(Object inputObj) {
        // An absent or null field reads as false, and a present value must be a Boolean for the
        // cast; needEcode and needJsonType follow the same rule.
        Object o = ReflectUtil.getPublicFieldValueByName("NEED_SESSION",inputObj);
        Boolean bool = false;
        if (o != null){
            bool = (Boolean)o;
        }
        return bool;
    }
    
    protected boolean needEcode(Object inputObj) {
    	Object o = ReflectUtil.getPublicFieldValueByName("NEED_ECODE",inputObj);
    	Boolean bool = false;
    	if (o != null){
    		bool = (Boolean)o;
    	}
    	return bool;
    }
    
    protected boolean needJsonType(Object inputObj) {
    	Object o = ReflectUtil.getPublicFieldValueByName("ORIGINALJSON",inputObj);
    	Boolean bool = false;
    	if (o != null){
    		bool = (Boolean)o;
    	}
    	return bool;
    }
    
    /*
     * (non-Javadoc)
     * @see android.taobao.common.i.DLConnectorHelper#syncPaser(byte[])
     */
    @Override
    public Object syncPaser(byte[] all) {
    	return syncParser(all, outDOClass);
    }
    protected ApiResult syncParser(byte[] all, Class<?> outClass) {
        Object o = null;
        ApiResult result = null;
        // Empty input and any exception while decoding or parsing both give an ApiResult with code
        // -1000 and the same message.
        if (all != null && all.length != 0) {
        	try {
        		String strLog = new String(all, "utf-8");
        		TaoLog.Logd(TAG, "result : " + strLog);
        		o = JSON.parseObject(all, outClass, new Feature[0]);
        		result = object2ApiResult(o);
        	} catch (Exception e) {
        		TaoLog.Loge(TAG, "PARSE EXCEPTION");
        		result = new ApiResult(-1000, "服务端返回数据格式不正确！", null);
        	}
        }else{
            TaoLog.Loge(TAG, "PARSE INPUT PARMA IS NULL OR LENGHT = 0");
            result = new ApiResult(-1000, "服务端返回数据格式不正确！", null);
        }
        return result;
    }
    
    /**
     * 将O逐步转换为Result
     */
    protected ApiResult object2ApiResult(Object o) {
        ApiResult result = null;
        // A null or non-BaseOutDo object gives code -1000 with no data.
        if (o != null && o instanceof BaseOutDo){
            BaseOutDo out = (BaseOutDo) o;
            result = new ApiResult(200);
            result.data = out;
            String[] ret = out.getRet();
            // A non-empty ret array sets errCode and errDescription through ApiResponse while the
            // code stays 200; an empty one keeps the data but sets resultCode to -1000.
            if (ret!=null && ret.length >0){
                ApiResponse response = new ApiResponse();
                response.parserRet(ret);
                result.errCode = response.errCode;
                result.errDescription = response.errInfo;
            }else{
                TaoLog.Loge(TAG, "PARSE RET IS NULL OR LENGTH IS ZERO ");
                result.resultCode = -1000;
            }
        }else{
            TaoLog.Loge(TAG, "PARSE INPUT PARMA IS NULL ");
            result = new ApiResult(-1000);
        }
        return result;
    }
    protected Object inputObj;
    
    public void setInputObj(Object inputObj) {
        this.inputObj = inputObj;
    }
    
    protected Class<?> outDOClass;
    protected String baseUrl;
    private String api;
	protected Parameter mDataParam;
	protected Parameter mParam ;
    private String mCustomTtid;
    
    public String getApi(){
        return api;
    }

    public static final  String ISDATAPARAM = "isDataParam";
    
    @Override
    public void setParam(Parameter param){
    	// The parameters set here go into the request's data params; setExcludeDataParam supplies
    	// the top-level ones.
    	mDataParam = param;
    }
  
    protected IEcodeProvider provider = SDKConfig.getInstance().getGlobalIEcodeProvider();
    
	public void setExcludeDataParam(Parameter param) {
		mParam = param;
	}

	public void setSign(boolean sign) {
		mSign = sign;

	}
	
	

	public void setConvertor(ApiProxy.DataStrConvertor convertor) {
		mConvertor = convertor;
	}
	

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	public String getBaseUrl() {
		return this.baseUrl;
	}

    public void setCustomTtid( String customTtid) {
        this.mCustomTtid = customTtid;
    }
}
