// Stand-in for the AWS DynamoDB client (AmazonDynamoDB, obfuscated as
// com.amazonaws.services.dynamodb.b). Tables live on this machine (see the mapper stand-in
// com.amazonaws.services.dynamodb.a.i) and are created on first use, so every table is ACTIVE.
package com.amazonaws.services.dynamodb;

import com.amazonaws.services.dynamodb.model.DescribeTableResult;
import com.amazonaws.services.dynamodb.model.TableDescription;
import com.amazonaws.services.dynamodb.model.c;

public class b {
	// describeTable
	public DescribeTableResult a(c request) {
		// The request's table name is ignored; AWS throws ResourceNotFoundException for a missing
		// table.
		return new DescribeTableResult(new TableDescription("ACTIVE"));
	}
}
