package android.taobao.common;

import android.taobao.util.ImageUrlHelper;
import android.taobao.util.TaoSdkHelper;

import java.util.TreeMap;

/**
 * Static facade that only forwards to ImageUrlHelper and TaoSdkHelper.
 */
public class TaoToolBox {
	
	/**
	 * Holds only static helpers, so no instances are created.
	 */
	private TaoToolBox(){
	}
	
	/**
	 * True for null or a zero-length string. Whitespace-only strings count as non-empty.
	 */
	static public Boolean isEmpty(String s) {
		if(null==s || "".equals(s)) {
			return true;
		}
		return false;
	}

	/**
	 * Append the number of special zoom type.
	 * 
	 * @param url
	 *            url of the source picture server
	 * @param pixelCnt
	 *            pixel number of the length of one side
	 * @return url of the special zoom picture
	 */
	public static String picUrlProcess(String url, int pixelCnt) {
		return ImageUrlHelper.picUrlProcess(url, pixelCnt);
	}

	public static int getStringOnNum(String str, String sub, int num) {
		return TaoSdkHelper.getStringOnNum(str, sub, num);
	}

	public static String sign(TreeMap<String, String> params, String appSecret) {
		return TaoSdkHelper.sign(params, appSecret);
	}

	public static ImageUrlHelper.ImageUrlInfo parseImageUrl(String sourceString) {
		return ImageUrlHelper.parseImageUrl(sourceString);
	}

	public static String fullURL(ImageUrlHelper.ImageUrlInfo imageUrlInfo) {
		return ImageUrlHelper.fullURL(imageUrlInfo);
	}
}
