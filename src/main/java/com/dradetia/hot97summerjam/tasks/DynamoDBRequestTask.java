package com.dradetia.hot97summerjam.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dradetia.hot97summerjam.amazon.DynamoDBManager;
import com.dradetia.hot97summerjam.amazon.DynamoRequest;
import com.dradetia.hot97summerjam.amazon.DynamoRequestBuilder;

/**
 * Runs a request on the DynamoDB user-data table (DynamoDBManager) off the main thread; subclasses
 * build the request in processRequest and hand it to this one. Gives the operation and payload
 * done, or null when there was no request.
 */
public class DynamoDBRequestTask extends AsyncTask<DynamoRequest, Void, DynamoRequestBuilder> {
	private Context context;

	public DynamoDBRequestTask(Context context) {
		this.context = context;
	}

	@Override
	protected DynamoRequestBuilder doInBackground(DynamoRequest... params) {
		return processRequest(params);
	}

	protected DynamoRequestBuilder processRequest(DynamoRequest... params) {
		if (params.length == 0 || params[0] == null) {
			return null;
		}
		DynamoRequest request = params[0];
		com.amazonaws.f.b table = new com.amazonaws.f.b("UserData");
		DynamoRequestBuilder result = new DynamoRequestBuilder();
		result.setOperation(request.getOperation());
		switch (request.getOperation()) {
			case GET_TABLE_STATUS:
				result.setMessage(DynamoDBManager.getTableStatus(table));
				break;
			case SET_USER_DATA:
				DynamoDBManager.saveUserData(table, (DynamoDBManager.UserData) request.getPayload());
				result.setPayload(request.getPayload());
				break;
			case GET_USER_DATA:
				result.setPayload(DynamoDBManager.loadUserData(table, (String) request.getPayload()));
				break;
		}
		return result;
	}
}
