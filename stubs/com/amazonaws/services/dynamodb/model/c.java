// Stand-in for the AWS DynamoDB DescribeTableRequest (obfuscated as
// com.amazonaws.services.dynamodb.model.c).
package com.amazonaws.services.dynamodb.model;

public class c {
	private String tableName;

	// withTableName
	public c a(String tableName) {
		this.tableName = tableName;
		return this;
	}
}
