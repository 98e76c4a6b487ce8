package com.dordatec.binto.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dordatec.binto.BintoTestBase;
import com.dordatec.binto.R;

import org.json.JSONObject;
import org.junit.Test;

public class WebServiceResponseTest extends BintoTestBase {

	@Test
	public void serverAnswerBecomesErrorCode() throws Exception {
		ErrorCode none = WebServiceResponse.getErrorCode(new JSONObject("{error:{code:0,message:''}}"));
		assertTrue(new WebServiceResponse<Void>(none, null).isValid());

		ErrorCode refused = WebServiceResponse.getErrorCode(new JSONObject("{error:{code:2,message:'No such group'}}"));
		assertEquals(2, refused.getCode());
		assertEquals("No such group", refused.getLoclizableMessage(app));
		assertFalse(new WebServiceResponse<Void>(refused, null).isValid());
	}

	@Test
	public void badAnswerBecomesUnknownError() throws Exception {
		assertSame(ErrorCode.UNKOWN_ERROR, WebServiceResponse.getErrorCode(new JSONObject("{users:[]}")));
		assertSame(ErrorCode.UNKOWN_ERROR, WebServiceResponse.getErrorCode(new JSONObject("{error:{code:'x',message:'m'}}")));
		assertEquals(app.getString(R.string.error_unknown), ErrorCode.UNKOWN_ERROR.getLoclizableMessage(app));
		assertEquals(app.getString(R.string.error_connection), ErrorCode.CONNECTION_ERROR.getLoclizableMessage(app));
	}

	@Test
	public void unknownGroupIsRefusedByTheServer() {
		WebServiceResponse<?> response = WebServices.Groups.join("phone-x", 999999);
		assertFalse(response.isValid());
		assertEquals("There is no group with this number", response.getErrorCode().getMessage());
	}
}
