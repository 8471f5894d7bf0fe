/*
 * Checks how ApiResponse decodes a gateway answer. parseResult reads api, ret and data from JSON
 * text, and parserRet decodes the ret array of "CODE::message" strings into success, errCode and
 * errInfo.
 */
package android.taobao.apirequest;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiResponseTest {

	@Test
	public void parsesSuccessAnswer() {
		ApiResponse r = new ApiResponse().parseResult(
				"{\"api\":\"a.b\",\"v\":\"1.0\",\"ret\":[\"SUCCESS::ok\"],\"data\":{\"k\":1}}");
		assertTrue(r.success);
		assertEquals("SUCCESS", r.errCode);
		assertEquals("a.b", r.api);
		assertEquals(1, r.data.optInt("k"));
	}

	@Test
	public void failWithErrCodeAndSystemError() {
		ApiResponse r = new ApiResponse();
		// With a FAIL entry plus an ERR_CODE entry, errCode comes from ERR_CODE and errInfo from
		// the FAIL message.
		r.parserRet(new String[] { "FAIL::no stock", "ERR_CODE::NO_STOCK" });
		assertFalse(r.success);
		assertEquals("NO_STOCK", r.errCode);
		assertEquals("no stock", r.errInfo);

		// A system error code is reported as SYSTEM_ERROR, with the text ErrorConstant gives for
		// that code instead of the message that was sent.
		r.parserRet(new String[] { "ERR_SYS_BUSY::raw" });
		assertEquals("SYSTEM_ERROR", r.errCode);
		assertEquals(ErrorConstant.getErrInfoByErrorCode("ERR_SYS_BUSY"), r.errInfo);
		assertNotEquals("raw", r.errInfo);
	}
}
