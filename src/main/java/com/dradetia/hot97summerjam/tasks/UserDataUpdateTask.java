/*
 * Sends one item's user data to the remote store. It reads the local row for the given parent id
 * and type from the provider, fills a DynamoDBManager.UserData payload with favorite, vote and
 * rating plus the installation id and event code, and passes a SET_USER_DATA request to the parent
 * class's processRequest. The incoming params are ignored.
 */
package com.dradetia.hot97summerjam.tasks;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.amazon.DynamoDBManager;
import com.dradetia.hot97summerjam.amazon.DynamoRequest;
import com.dradetia.hot97summerjam.amazon.DynamoRequestBuilder;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.util.InstallationId;

public class UserDataUpdateTask extends DynamoDBRequestTask {
	private Context context;
	private long parentId;
	private DataType parentType;

	public UserDataUpdateTask(Context context, long parentId, DataType parentType) {
		super(context);
		this.context = context;
		this.parentId = parentId;
		this.parentType = parentType;
	}

	@Override
	protected DynamoRequestBuilder processRequest(DynamoRequest... params) {
		Cursor c = null;
		
		StringBuilder builder = new StringBuilder();
		// userdata_uri is formatted with the package name, parentId and parentType in that order.
		builder.append(String.format(context.getResources().getString(R.string.userdata_uri), context.getPackageName(), parentId, parentType));
		Uri uri = Uri.parse(builder.toString());
		DynamoDBManager.UserData payload = new DynamoDBManager.UserData();
		// The cast keeps only the low 32 bits, so ids above Integer.MAX_VALUE do not survive.
		payload.setParentID((int)parentId);
		payload.setParentType(parentType.getValue());
		// This runs outside the try, so a last code that is not numeric throws
		// NumberFormatException to the caller.
		payload.setClientEventID(Integer.parseInt(EventApplication.getLastCode()));
		payload.setUserID(InstallationId.getInstallationId(context));
		try
		{
			c = context.getContentResolver().query(uri,
					null,
					null,
					null,
					null);

			// With no matching row, favorite, vote and rating are left unset on the payload.
			if (c.moveToFirst()) {
				// Only 1 counts as true; 0 or any other value is false.
				payload.setFavorite(c.getInt(c.getColumnIndexOrThrow("Favorite")) == 1);
				payload.setVote(c.getInt(c.getColumnIndexOrThrow("Vote")) == 1);
				payload.setRating(c.getInt(c.getColumnIndexOrThrow("Rating")));
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A failed query returns null, and no request is sent.
			return null;
		}
		finally
		{
			try {
				// The NullPointerException catch covers a cursor that was never assigned.
				c.close();
			} catch (NullPointerException e) {
			}
		}

		DynamoRequest dynamoRequest = new DynamoRequest();
		dynamoRequest.setOperation(DynamoRequest.Operation.SET_USER_DATA);
		dynamoRequest.setPayload(payload);
		return super.processRequest(dynamoRequest);
	}

}
