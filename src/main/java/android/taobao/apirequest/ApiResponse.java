/*
 * Parses a JSON response text into flat public fields. The api and v strings are read first. Each
 * ret entry is split at "::" into KEY/VALUE maps, and parserRet uses those maps to set success,
 * errCode and errInfo. The optional data object is kept, and system error codes are then folded
 * into SYSTEM_ERROR.
 */
package android.taobao.apirequest;

import android.taobao.common.SDKConstants;
import android.taobao.util.TaoLog;

import com.taobao.statistic.TBS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    
    public static final String SUCCESS = "SUCCESS";
    public static final String FAIL = "FAIL";
    public static final String KEY = "KEY";
    public static final String VALUE = "VALUE";
    public static final String ERR_CODE = "ERR_CODE";

    public boolean success ;
    public String  errCode = "";
    public String  errInfo = "";

    public String api;
    public String v;
    public JSONObject data;
    
    public ApiResponse(){}

    /**
     * Clears success first. Any JSONException, such as bad text or a missing api, v or ret, leaves
     * success false and blanks both error fields, though api or v may already be set. Returns this
     * so calls can be chained.
     */
    public ApiResponse parseResult(String str){
        TaoLog.Logv("TaoSdk.ImgPool", "TTTTTTTT parseResult!");
        success = false;
        JSONObject jso;
        try {
            jso = new JSONObject(str);
            api = jso.getString("api");
            v = jso.getString("v");
            JSONArray jsArray = jso.getJSONArray("ret");
            int size = jsArray.length();
            List<String> retList = new ArrayList<String>();
            for(int i=0;i<size;i++){
                retList.add(jsArray.getString(i));
            }
            parserRet(retList.toArray(new String[retList.size()]));

            //可能没有data
            data =jso.optJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
            TBS.Adv.onCaughException(e);
            TBS.Ext.commitEvent(SDKConstants.ID_PAGE_JSON_EXCEPTION, str, e.toString());
            success =false;
            errCode="";
            errInfo="";
        }
        return this;
    }
    /**
     * Entries without "::" are skipped. Example: ["SUCCESS::ok"] gives success true, errCode
     * SUCCESS, errInfo ok. ["FAIL::bad","ERR_CODE::E1"] gives errCode E1 and errInfo bad. Any
     * other pair takes the second entry's key and value. With zero, or three or more, usable
     * entries the fields keep their prior values.
     */
    public void parserRet(String[] ret){
        if(ret==null || ret.length<=0){
            return;
        }
        int size = ret.length;
        List<Map<String,String>> list = new ArrayList<Map<String,String>>();
        for(int i=0;i<size;i++){
            String result = ret[i];
            // The split is at the first "::", so "A::B::C" gives key A and value "B::C".
            int index = result.indexOf("::");
            if(index>=0){
                Map<String,String> map = new HashMap<String,String>();
                String key = new String(result.substring(0,index));
                String msg = new String(result.substring(index+2));
                map.put(KEY, key);
                map.put(VALUE, msg);
                list.add(map);
            }
        }
        if(list.size()==1){
            Map<String,String> map =list.get(0);
            if(SUCCESS.equals(map.get(KEY))){
                success =true;
                errCode = map.get(KEY);
                errInfo = map.get(VALUE);
            }else{
                success =false;
                errCode = map.get(KEY);
                errInfo = map.get(VALUE);
            }
            
        }else if(list.size()==2){
            Map<String,String> map1 =list.get(0);
            Map<String,String> map2 =list.get(1);
            if(FAIL.equals(map1.get(KEY)) && ERR_CODE.equals(map2.get(KEY))){
                success =false;
                errCode = map2.get(VALUE);
                errInfo = map1.get(VALUE);
            }else{
                success =false;
                errCode = map2.get(KEY);
                errInfo = map2.get(VALUE);
            }
        }
        //系统错误统一归为SYSTEM_ERROR
        if(ErrorConstant.isSystemError(errCode)){
            errInfo=  ErrorConstant.getErrInfoByErrorCode(errCode);
            errCode = "SYSTEM_ERROR";
        }
    }

}
