/*
 * Records a purchase through the profile createTransaction method, sending the transaction id,
 * product id, raw purchase JSON and total price on top of the token parameters. The constructor
 * only stores its arguments, with no null checks, and passes the fanscup id and a true flag to
 * TokenMethod.
 */
package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public class CreateTransaction extends TokenMethod {

	private String transaction;
	private String productId;
	private String jsonInfo;
	private String price;
	
	public CreateTransaction(Method.OnMethodResponseListener responseListener, final String token, final String transaction_id, final String product_id, final String json_info, final String price, final String fanscupId) {
		
		super(responseListener, token, true, fanscupId);
		
		this.transaction = transaction_id;
		this.productId = product_id;
		this.jsonInfo = json_info;
		this.price = price;
	}

	@Override
	public String getMethod() {

		return "profile";
	}

	@Override
	public String getSubMethod() {
	
		return "createTransaction";
	}
	
	@Override
	protected Map<String, String> getParams() {
		
		Map<String, String> params = super.getParams();
		
		params.put("transaction", this.transaction);

		params.put("product_id", this.productId);

		// The payment type is fixed for every transaction created through this class.
		params.put("type", "GOOGLE_WALLET");

		params.put("raw", this.jsonInfo);

		params.put("total", this.price);
		
		return params;
	}
}
