// Stand-in for the AWS table handle (obfuscated as com.amazonaws.f.b): holds the DynamoDB client
// and the table name, and takes the service errors met while using the table.
package com.amazonaws.f;

import android.util.Log;

import com.amazonaws.b_2;

public class b {
	private final com.amazonaws.services.dynamodb.b client = new com.amazonaws.services.dynamodb.b();
	private final String tableName;

	public b(String tableName) {
		this.tableName = tableName;
	}

	// The client.
	public com.amazonaws.services.dynamodb.b a() {
		return client;
	}

	// The table name.
	public String d() {
		return tableName;
	}

	// Error handler: logs the error.
	public void a(b_2 exception) {
		Log.e("DynamoDB", "Error on table " + tableName, exception);
	}
}
