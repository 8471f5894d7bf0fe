/*
 * Reports API-level failures to the statistics event API. A result whose transport succeeded but
 * whose API call failed is committed with its error code, description and URL, unless the code
 * starts with one of the ignored prefixes.
 */
package android.taobao.apirequest;

import android.taobao.common.SDKConstants;

import com.taobao.statistic.TBS;

public class ApiResMonitor  {
    static String[] ignoreErro = new String[] {
        "ALREADY_COLLECT",
        "ER_PARAM_DEVICE_ID",
        "ER_BIZ_BIND_USER_WITHOUT_USERINFO",
        "ERR_SID_INVALID",
        "ERRCODE_AUTH_REJECT",
        "ERRCODE_NOTIFY_TOO_MANY",
        "ERROR_PARAM_DEVICE_ID",
        "FAIL::登录失败",
        "INVALID_TOKEN",
        "NO_RATES",
        "PUSH_TOKEN_CHECK_INVALID" };
    static void  report(ApiResult res,String apiUrl){
        // A null result, URL or error code means nothing is reported.
        if(res ==null || apiUrl==null || res.errCode ==null){
            return;
        }
        if(res.isSuccess() && !res.isApiSuccess()) {
            for (int i = 0; i < ignoreErro.length; i++) {
                if (res.errCode.startsWith(ignoreErro[i])) {
                    return;
                }
            }
            TBS.Ext.commitEvent("Page_ImgStat",
                    SDKConstants.ID_PAGE_APROXY_ERROR, res.errCode,
                    res.getDescription()+","+apiUrl);
        }
    }
}
