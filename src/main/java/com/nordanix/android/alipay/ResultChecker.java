/*
 * Checks a payment result string: getSuccess reads its success flag, verifySign checks its
 * signature, and isSuccess requires both. Each method reparses the stored string with BaseHelper.
 * It first splits on ';' to get the result value, then on '&' to get its fields.
 */
package com.nordanix.android.alipay;

import org.json.JSONObject;

public class ResultChecker 
{
	String result;
	
	public ResultChecker(String result) 
	{
		this.result = result;
	}
	
	String getSuccess() 
	{
		String success = "";
	
		try 
		{
			String mResult = BaseHelper.parseToJson(result, ";").getString("result");
			
			// Drops the first and last characters of the result value, its wrapping delimiters,
			// before the value is split into fields.
			mResult = mResult.substring(1, mResult.length() - 1);
			
			JSONObject objContent = BaseHelper.parseToJson(mResult, "&");
	
			success = objContent.getString("success");
			
			// Quotes are stripped so a quoted true compares equal to true; any parse error returns
			// an empty string.
			success = success.replace("\"", "");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return success;
	}

	public int verifySign() 
	{
		int retVal = RESULT_CHECK_SIGN_FAILED;

		try 
		{
			String mResult = BaseHelper.parseToJson(result, ";").getString("result");
			
			mResult = mResult.substring(1, mResult.length() - 1);
			
			int iSignContentEnd = mResult.indexOf("&sign_type=");

			// The signed text is everything before &sign_type=. If that marker is absent, indexOf
			// gives -1, substring throws, and the code becomes RESULT_INVALID_PARAM.
			String signContent = mResult.substring(0, iSignContentEnd);

			JSONObject objContent = BaseHelper.parseToJson(mResult, "&");

			String signType = objContent.getString("sign_type");
			
			signType = signType.replace("\"", "");

			String sign = objContent.getString("sign");
			
			sign = sign.replace("\"", "");

			// Only RSA signatures are accepted, checked against this public key
			if (!signType.equalsIgnoreCase("RSA") || !Rsa.verify(signContent, sign,
					"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC8LrRxC9pxnpu68BD5WIgGqc2ghJQoAH7yOE4R aw4LSo3mdzy8+Z/AqKo/Xqo5YyOwTz6KPZLJSD4X764wTfVufkcNMdIXqlfw4RZknr/Jl9arIsBU OxQZd3+VybSHSwCh9iII3xqW2OokVFLZA8wJt7vRPC3RnMBTtIB7lTrJlQIDAQAB"))
			{
				return retVal;
			}

			retVal = RESULT_CHECK_SIGN_SUCCEDED;
		} 
		catch (Exception e) 
		{
			retVal = RESULT_INVALID_PARAM;

			e.printStackTrace();
		}

		return retVal;
	}
	
	/**
	 * verifySign codes: 2 means the signature passed, 1 means a wrong type or a bad signature, and
	 * 0 means parsing failed.
	 */
	static final int RESULT_CHECK_SIGN_SUCCEDED = 2;
	static final int RESULT_CHECK_SIGN_FAILED = 1;
	static final int RESULT_INVALID_PARAM = 0;
	public boolean isSuccess()
	{
		// The && short-circuits, so the signature is checked only when success reads true.
		return getSuccess().equalsIgnoreCase("true") && verifySign() == RESULT_CHECK_SIGN_SUCCEDED;
	}
}
