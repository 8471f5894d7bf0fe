/*
 * Parses a paged list response into a PageDataObject. The bytes are deserialized into outDOClass
 * and checked through object2ApiResult, and on success the item list and total count are pulled
 * out by field name through reflection. Whether inputObj declares API_NAME picks one of two
 * layouts: list and count on the top-level object, or under its data field, unless an
 * IDataRestructor takes over. The key setters, restructor and fail callback must be set before
 * syncPaser runs.
 */
package android.taobao.apirequest;

import android.taobao.common.dataobject.ItemDataObject;
import android.taobao.common.dataobject.PageDataObject;
import android.taobao.util.TaoLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.util.List;

public class MTOPListConnectorHelper extends MTOPConnectorHelper{
    private static final String TAG = "MTOPListConnectorHelper";
    /**
     * Field name of the item list; null selects the default, "itemsArray" or "list" depending on
     * the layout.
     */
    private String mDataListKey;
    /**
     * Field name of the total count; null selects "totalResults" or "num" depending on the layout.
     */
    private String mTotalNumKey;
    private IDataRestructor dataRestructor;
    
    private List<String> mExtKey;
    public void setDataRestructor(IDataRestructor dataRestructor){
        this.dataRestructor = dataRestructor;
    }
    
    public void setDataListKey(String listKey){
        this.mDataListKey = listKey;        
    }
    
    public String getDataListKey(){
        return mDataListKey;
    }
    
    public void setTotalNumKey(String totalNumKey){
        this.mTotalNumKey = totalNumKey;        
    }
    
    public String getTotalNumKey(){
        return mTotalNumKey;
    }
    
	public List<String> getmExtKey() {
		return mExtKey;
	}
	public void setmExtKey(List<String> mExtKey) {
		this.mExtKey = mExtKey;
	}

    public MTOPListConnectorHelper(Class<?> OutputDOClass, String baseUrl) {
        super(OutputDOClass, baseUrl);
    }
    
    /**
     * Receives the exception message and the raw bytes when fastjson fails to build outDOClass.
     */
    MTOPListConJSONFailCallback jsonFailCallback = null;
	public MTOPListConJSONFailCallback getJsonFailCallback() {
		return jsonFailCallback;
	}
	public void setJsonFailCallback(MTOPListConJSONFailCallback jsonFailCallback) {
		this.jsonFailCallback = jsonFailCallback;
	}
	@Override
	public Object syncPaser(byte[] all) {
        
        PageDataObject object = new PageDataObject();
        if (all != null && all.length > 0){
        	TaoLog.Logv(TAG, "tag:"+new String(all) + "length:"+all.length);
            Object o = null;
            try {
                o = JSON.parseObject(all, outDOClass, new Feature[0]);
            }catch(Exception e){
            	e.printStackTrace();
                TaoLog.Loge(TAG, "PARSE EXCEPTION");
                object.errorCode = String.valueOf(-1000);
                object.errStr = "服务端返回数据格式不正确";
				
				if (jsonFailCallback != null) {
					/*
					 * mtop 转换实体对象失败时调用此接口.
					 */
					jsonFailCallback.onJSONFailCallback(e.getMessage(),
							all);
				}
            }
            // After a parse failure o is null, so object2ApiResult returns a -1000 result, and the
            // error fields set in the catch are replaced by that result's fields.
            ApiResult result = object2ApiResult(o);
            
            object.errorCode = result.errCode;
            object.errStr = result.errDescription;
            object.result = result;        
            // Only a successful result gets data and totalnum filled. Otherwise the result is
            // reported to ApiResMonitor with the output class name, or an empty string when there
            // is none, and totalnum becomes -1.
            if (object.result.isApiSuccess()){

                try {
                    String dataKey = null;
                    String numKey = null;
                    // No API_NAME on the input object selects the basic layout, with the list and
                    // the count directly on o.
                    if (ReflectUtil.getPublicFieldValueByName("API_NAME",inputObj) == null){
                        // 基础OUTDO
                        dataKey = getDataListKey()==null?"itemsArray":getDataListKey();
                        numKey = getTotalNumKey()==null?"totalResults":getTotalNumKey();
                        // Each list element is wrapped in its own ItemDataObject; an empty or
                        // missing list leaves data null.
                        List<?> lists = (List<?>)ReflectUtil.getFieldValueByName(dataKey, o);        
                        if (lists != null && lists.size()>0){
                            ItemDataObject[] datas = new ItemDataObject[lists.size()];
                            for(int i=0; i<lists.size(); i++){
                                datas[i] = new ItemDataObject();
                                datas[i].setData(lists.get(i));
                            }
                            object.data = datas;
                            
                        }else{
                            object.data = null;
                        }
                        Object tmp = ReflectUtil.getFieldValueByName(numKey, o);
                        if (tmp!=null){
                            // The count is parsed from its string form, so a non-numeric value
                            // throws and ends in the catch below.
                            object.totalnum = Integer.valueOf(tmp.toString());
                        }
                    }else{
                        // 重载了API_NAME
                        
                        if (dataRestructor != null){
                            // The restructor's return replaces object only if it is a
                            // PageDataObject, which drops the error fields and result set above.
                            // Any other return leaves object as it was, with data and totalnum
                            // untouched.
                            Object restructured = dataRestructor.restruct(o);
                            if (restructured instanceof PageDataObject){
                                object = (PageDataObject)restructured;
                            }
                        }else{
                            // 默认数据结构
                            dataKey = getDataListKey()==null?"list":getDataListKey();
                            numKey = getTotalNumKey()==null?"num":getTotalNumKey();
                            // In this layout the list and count are read from the object's data
                            // field; a null data field leaves totalnum unset.
                            Object data = ReflectUtil.getFieldValueByName("data", o);  
                            if (data == null){
                                object.data = null;
                            }else{
                                List<?> lists = (List<?>)ReflectUtil.getFieldValueByName(dataKey, data);        
                                if (lists != null && lists.size()>0 ){
                                    ItemDataObject[] datas = new ItemDataObject[lists.size()];
                                    for(int i=0; i<lists.size(); i++){
                                        datas[i] = new ItemDataObject();
                                        datas[i].setData(lists.get(i));
                                    }
                                    object.data = datas;
                                }else{
                                    object.data = null;
                                }
                                Object tmp = ReflectUtil.getFieldValueByName(numKey, data);
                                if (tmp!=null){
                                    Integer i = Integer.valueOf(tmp.toString());
                                    // The count is kept only if it is at least the number of
                                    // items, or when the list is empty. num 1 with 3 items gives -2.
                                    if (object.data == null || i >= object.data.length){
                                        object.totalnum = i;
                                    }else{
                                        //防止headpics 只取到一个元素的bug
                                        object.totalnum = -2; 
                                    }
                                }
                            }
                        }
                    }
                }catch(Exception e){
                    // Any reflection, cast or number failure during extraction clears data and
                    // marks totalnum -1.
                    object.data = null;
                    object.totalnum = -1;
                }
            } else {
            	String cls = "";
            	if (outDOClass != null) {
            		cls = outDOClass.getName();
            	}
            	ApiResMonitor.report(result, cls);
                object.data = null;
                object.totalnum = -1;
            }

        }else{
            // Empty input sets only the error code -1000 and the message; result, data and
            // totalnum keep their defaults.
            TaoLog.Loge(TAG, "PARSE INPUT PARMA IS NULL OR LENGHT = 0---");
            object.errorCode = String.valueOf(-1000);
            object.errStr = "服务端返回数据格式不正确!";
        }

        return object;
    }
}
