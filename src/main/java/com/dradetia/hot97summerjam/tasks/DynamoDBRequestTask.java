/*
 * Runs a batch of DynamoRequest operations on a background thread against the UserData table,
 * passing each one to the matching DynamoDBManager call based on its operation. doInBackground
 * only forwards to processRequest, so a subclass that overrides processRequest can shape its
 * request and then call the parent version. All requests share one result builder. Each later
 * request overwrites the recorded operation and can overwrite the message or payload left by an
 * earlier one.
 */
package com.dradetia.hot97summerjam.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dradetia.hot97summerjam.amazon.DynamoDBManager;
import com.dradetia.hot97summerjam.amazon.DynamoRequest;
import com.dradetia.hot97summerjam.amazon.DynamoRequestBuilder;

/**
 * Runs requests against the user data table off the main thread. Subclasses build their request
 * in processRequest and hand it on to this class's processRequest, which carries it out.
 */
public class DynamoDBRequestTask extends AsyncTask<DynamoRequest, Void, DynamoRequestBuilder> {
	/** The table holding one UserData item per user and record. */
	public static final String USER_DATA_TABLE = "UserData";

	public DynamoDBRequestTask(Context context) {
	}

	@Override
	protected DynamoRequestBuilder doInBackground(DynamoRequest... params) {
		return processRequest(params);
	}

	/**
	 * Carries out each request in turn; the result holds the last request's operation and its
	 * outcome (the table status as message, or the loaded UserData as payload).
	 */
	protected DynamoRequestBuilder processRequest(DynamoRequest... params) {
		DynamoRequestBuilder result = new DynamoRequestBuilder();
		com.amazonaws.f.b table = new com.amazonaws.f.b(USER_DATA_TABLE);

		for (DynamoRequest request : params) {
			// The operation is recorded before the switch. An operation with no case here still
			// becomes the result's operation, and the message and payload are left untouched.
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
					// A GET request's payload must be the user key as a String, or the cast throws
					// ClassCastException. The loaded UserData then replaces it as the result's
					// payload.
					result.setPayload(DynamoDBManager.loadUserData(table, (String) request.getPayload()));
					break;
			}
		}

		return result;
	}
}
