/*
 * Rewrites image URLs so they request a given square size, or cuts a WebP URL down to its fallback
 * part. picUrlProcess swaps or appends a _SxS.jpg suffix. changeURLToSize parses the URL with
 * parseImageUrl into base, width, height and extension, overwrites both sizes and rebuilds it with
 * fullURL, adding an optional crop tag. The Xz and Xc entry points check for a .webp marker first.
 * All methods are static and share no state; URLs lacking the expected host marker substrings are
 * returned unchanged.
 */
package android.taobao.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageUrlHelper
{
	
	/**
	 * Crop modes passed as cj to changeURLToSize: XZ appends "xz" and XC appends "xc" after the
	 * dimensions, while NO_CJ or any other value adds nothing.
	 */
	public final static int NO_CJ = 0;
	public final static int XZ = 1;
	public final static int XC = 2;
	
	public static class ImageUrlInfo{
		public int height;
		public int width;
		public String baseurl;
		public String ext;
		public String cj="";
		public String quality;
	}
	
	/**
	 * 根据指定的尺寸，获取缩图 不进行裁剪 Http接口
	 * @param url
	 * @param size
	 * @return
	 */
	public static String picUrlProcess(String url, int size)
	{
		String outputUrl = null;
		
		if (url == null)
		{
			return url;
		}
		
		if (!(url.contains("taobao") || url.contains("alicdn")))
		{
			return url;
		}
		// Only the text before the first '|' is kept; a '|' at index 0 stays in place because the
		// test is > 0.
		int separatorPosition = url.indexOf('|');
		if (separatorPosition > 0)
		{
			url = url.substring(0,separatorPosition);
		}
		
		url = url.replace(" ", "");

		Pattern pattern = Pattern.compile("_\\d+x\\d+\\.jpg", Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(url);
		
		StringBuilder sb = new StringBuilder();
		sb.append("_");
		sb.append(size);
		sb.append("x");
		sb.append(size);
		sb.append(".jpg");
		String append = sb.toString();
		// A URL already ending in a _WxH.jpg form has every match replaced, so size 120 turns
		// "a.jpg_60x60.jpg" into "a.jpg_120x120.jpg"; otherwise the suffix is appended, and
		// "a.png" becomes "a.png_120x120.jpg".
		if (matcher.find())
		{
			outputUrl = matcher.replaceAll(append);
		}
		else
		{
			outputUrl = url+append;
		}
		
		return outputUrl;
	}
	
	/**
	 * 裁剪类型xz 根据尺寸获取图片 http接口
	 * @param url
	 * @param size
	 * @return
	 */
	public static String picUrlProcessXz(String url,int size) {
		// A .webp marker wins over resizing, so size is ignored for such URLs.
		if(hasWebpUrl(url)) {
			return getWebpPicUrl(url);
		} else {
			return changeURLToSize(url, size, XZ);
		}
	}
	
	/**
	 * 裁剪类型xc 根据尺寸获取图片 http接口
	 * @param url
	 * @param size
	 * @return
	 */
	public static String picUrlProcessXc(String url,int size) {
		if(hasWebpUrl(url)) {
			return getWebpPicUrl(url);
		} else {
			return changeURLToSize(url, size, XC);
		}
	}
	

	//////////////////////////// WEBP STAR /////////////////////////////////////////
	private final static String TAG = "WEBP";
	private static final String ISTAOBAOCDNPIC = "taobao";

	/**
	 * 判断图片url是否有WebP信息
	 * @param url
	 * @return true 有WebP信息
	 */
	public static boolean hasWebpUrl(String url) {
		if (null == url) {
			TaoLog.Loge(TAG, "url is empty, sure?");
			return false;
		}
		url = url.toLowerCase();
		int pos = url.lastIndexOf(".webp");
		if (-1 == pos) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 从图片URLit中解释处WebP图片的URl
	 * @param url
	 * @return
	 */
	public static String getWebpPicUrl(String url) {
		if (null == url) {
			TaoLog.Loge(TAG, "url is empty, sure?");
			return "";
		}
		String lowerUrl = url.toLowerCase();
		
		if (lowerUrl.indexOf(ISTAOBAOCDNPIC) == -1) {	//不是taobao CDN图片,默认不支持webp，直接返回
			return url;
		}
        
		int pos = lowerUrl.lastIndexOf(".webp");
		if (-1 == pos) {
			TaoLog.Logv(TAG, "Can not find the webp info. url is " + url);
			return url;
		}
		
        // The '|' is searched in the original string at or before the last .webp, and the text
        // before it is returned, so "a.jpg|b.webp" yields "a.jpg".
        int pos2 = url.lastIndexOf("|", pos);
        if (-1 == pos2) {
            TaoLog.Loge(TAG, "Can not find the separator. url is " + url);
            return url;
        }

        try {
        	return url.substring(0, pos2);
        } catch (IndexOutOfBoundsException e) {
			TaoLog.Loge(TAG, "Webp not support. Url format is error. url is " + url);
			return "";
        }
	}
	
	//////////////////////////// WEBP END /////////////////////////////////////////
	
	public static ImageUrlInfo parseImageUrl(String url)
	{
		ImageUrlInfo info = new ImageUrlInfo();
		int start_ext = url.lastIndexOf('.');
		if(start_ext < 0)
		{
			return null;
		}
		
		info.ext = url.substring(start_ext);
		
		// Example "p/a.jpg_120x90.jpg": ext is ".jpg", the last 'x' before it leads to height 90,
		// and the '_' before that gives width 120 and baseurl "p/a.jpg".
		int start_height = url.lastIndexOf('x', start_ext - 1);
		
		if(start_height < 0)
		{
			return null;
		}
		
		int height = 0;
		char n;
		
		
		// Digits are read up to the first non-digit, so trailing text is ignored; a missing or
		// zero number makes the parse return null.
		for(int i=start_height + 1; i < start_ext ; i++)
		{
			n = url.charAt(i);
			if(n < '0' || n > '9')
			{
				break;
			}
			height = height * 10 + n - '0';
		}
		
		if(height <= 0)
		{
			return null;
		}
		
		int start_width = start_height;
		
		start_height = url.lastIndexOf('_', start_width - 1);
		if(start_height <0)
		{
			return null;
		}
		info.baseurl = url.substring(0, start_height);
		
		int width = 0;
		for(int i= start_height + 1; i < start_width ; i++)
		{
			n = url.charAt(i);
			if(n < '0' || n > '9')
			{
				break;
			}
			width = width * 10 + n - '0';
		}
		
		if(width <= 0)
		{
			return null;
		}		
		
		info.width = width;
		info.height = height;
		
		return info;
	}
	
	public static String changeURLToSize(String url, int size, int cj)
	{
		if(-1 == size)
		{
			return url;
		}
		
		if (url != null &&  url.indexOf(ISTAOBAOCDNPIC) != -1)
		{
			url = url.replace(" ", "");
			ImageUrlInfo info = parseImageUrl(url);
			if(info == null)
			{
				// Fallback when no _WxH part parses: the whole URL becomes the base and ".jpg" the
				// extension, so "p/a.png" with size 100 and XZ gives "p/a.png_100x100xz.jpg"; a
				// URL with no '.' is returned with only its spaces removed.
				info = new ImageUrlInfo();
				int start_ext = url.lastIndexOf('.');
				if(start_ext < 0)
				{
					return url;
				}
				info.ext = ".jpg";
				info.baseurl = url ; 
				info.width = size;
				info.height = size;				
			}
			else
			{
				info.height = size;
				info.width = size;
			}
			if(cj == XZ)
			{
				info.cj = "xz";
			}else if(cj == XC)
			{
				info.cj = "xc";
			}else
			{
				info.cj = "";
			}
			
			return fullURL(info);
		}
		else // do not modify non-taobao url
		{
			return url;
		}
	}
	
	public static String fullURL(ImageUrlInfo info){
		// A null cj is set to empty on the passed object itself before the parts are joined.
		if(info.cj == null)
		{
			info.cj = "";
		}
		return info.baseurl + "_"+ info.width + "x"+info.height + info.cj + info.ext;
	}

}
