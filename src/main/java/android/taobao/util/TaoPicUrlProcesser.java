/*
 * Resizes image URLs to a separate width and height using the same _WxH naming as ImageUrlHelper,
 * but without a crop tag or space stripping. changeURLToSize sends URLs containing ".webp" to
 * getWebpPicUrl and all others through parseImageUrl and composeImgURL. URLs lacking the host
 * marker substring come back unchanged.
 */
package android.taobao.util;

import com.taobao.tao.imagepool.utility.BitmapHelperFactory;

public class TaoPicUrlProcesser {

	private final static String PicSeparator = "|";
	private static final String ISTAOBAOCDNPIC = "taobao";
	private final static String TAG = "WEBP";

	public static String changeURLToSize(String url, int w, int h) {
		if(hasWebpUrl(url)) {
			return getWebpPicUrl(url);
		} else {
			return changeURLToSizeInner(url, w, h);
		}
	}

	private static String changeURLToSizeInner(String url, int w, int h)
	{
		// A -1 in either dimension leaves the URL untouched; otherwise "p/a_120x90.jpg" with 300
		// and 200 becomes "p/a_300x200.jpg".
		if (-1 == w || h == -1)
		{
			return url;
		}

		if (url != null && url.indexOf(ISTAOBAOCDNPIC) != -1)
		{
			ImageUrlInfo info = parseImageUrl(url);
			if (info == null)
			{
				info = new ImageUrlInfo();
				int start_ext = url.lastIndexOf('.');
				if (start_ext < 0)
				{
					return url;
				}
				info.ext = ".jpg";
				info.baseurl = url;
				info.width = w;
				info.height = h;
			}
			else
			{
				info.height = h;
				info.width = w;
			}

			return composeImgURL(info);
		}
		else
		// do not modify non-taobao url
		{
			return url;
		}
	}

	static class ImageUrlInfo
	{
		int height;
		int width;
		String baseurl;
		String ext;
	}

	private static String composeImgURL(ImageUrlInfo info)
	{
		return info.baseurl + "_" + info.width + "x" + info.height + info.ext;
	}

	private static ImageUrlInfo parseImageUrl(String url)
	{
		ImageUrlInfo info = new ImageUrlInfo();
		int start_ext = url.lastIndexOf('.');
		if (start_ext < 0)
		{
			return null;
		}

		info.ext = url.substring(start_ext);

		int start_height = url.lastIndexOf('x', start_ext - 1);

		if (start_height < 0)
		{
			return null;
		}

		int height = 0;
		char n;

		// Unlike the parser in ImageUrlHelper, any non-digit between '_' and 'x' or between 'x'
		// and '.' rejects the URL, while an empty digit run is accepted and yields 0.
		for (int i = start_height + 1; i < start_ext; i++)
		{
			n = url.charAt(i);
			if (n < '0' || n > '9')
			{
				return null;
			}
			height = height * 10 + n - '0';
		}

		int start_width = start_height;

		start_height = url.lastIndexOf('_', start_width - 1);
		if (start_height < 0)
		{
			return null;
		}
		info.baseurl = url.substring(0, start_height);

		int width = 0;
		for (int i = start_height + 1; i < start_width; i++)
		{
			n = url.charAt(i);
			if (n < '0' || n > '9')
			{
				return null;
			}
			width = width * 10 + n - '0';
		}

		info.width = width;
		info.height = height;

		return info;
	}

	/**
	 * 判断图片url是否有WebP信息
	 * @param url
	 * @return true 有WebP信息
	 */
	private static boolean hasWebpUrl(String url) {
		if (null == url) {
			TaoLog.Loge(TAG, "url is empty, sure?");
			return false;
		}
		url = url.toLowerCase();
		int pos = url.indexOf(".webp");
		if (-1 == pos) {
			return false;
		} else {
			return true;
		}
	}

	private static String getWebpPicUrl(String url) {
		if (null == url) {
			TaoLog.Loge(TAG, "url is empty, sure?");
			return "";
		}
		String lowerUrl = url.toLowerCase();
		if (lowerUrl.indexOf(ISTAOBAOCDNPIC) == -1) {	//不是taobao CDN图片,默认不支持webp，直接返回
			return url;
		}
        
		int pos = lowerUrl.indexOf(".webp");
		if (-1 == pos) {
			TaoLog.Logv(TAG, "Can not find the webp info. url is " + url);
			return url;
		}
		
        // Uses the first .webp occurrence, and the last '|' at or before it splits the URL into a
        // fallback part and a WebP part.
        int pos2 = url.lastIndexOf(PicSeparator, pos);
        if (-1 == pos2) {
            TaoLog.Loge(TAG, "Can not find the separator. url is " + url);
            return url;
        }

        // When this check returns true, the text from after '|' through the end of ".webp" (pos +
        // 5, the marker's length) is returned, so "a.jpg|b.webp" yields "b.webp"; otherwise the
        // part before '|', "a.jpg", is returned.
        if(BitmapHelperFactory.isSupport(null, "a.webp")) {
            try {
            	return url.substring(pos2 + 1, pos + 5);
            } catch (IndexOutOfBoundsException e) {
    			TaoLog.Loge(TAG, "Url format is error. url is " + url);
    			return "";
            }
        } else {
            try {
            	return url.substring(0, pos2);
            } catch (IndexOutOfBoundsException e) {
    			TaoLog.Loge(TAG, "Webp not support. Url format is error. url is " + url);
    			return "";
            }
        }
	}
}
