// Stand-in for the AWS DynamoDB TableDescription.
package com.amazonaws.services.dynamodb.model;

public class TableDescription {
	private final String tableStatus;

	public TableDescription(String tableStatus) {
		this.tableStatus = tableStatus;
	}

	// getTableStatus
	public String c() {
		return tableStatus;
	}
}
