// Stand-in for the AWS DynamoDB DescribeTableResult.
package com.amazonaws.services.dynamodb.model;

public class DescribeTableResult {
	private final TableDescription table;

	public DescribeTableResult(TableDescription table) {
		this.table = table;
	}

	// getTable
	public TableDescription a() {
		return table;
	}
}
