// Stand-in for the AWS DynamoDBMapperConfig (obfuscated as com.amazonaws.services.dynamodb.a.j)
// with its nested TableNameOverride (j.c).
package com.amazonaws.services.dynamodb.a;

public class j {
	final c tableNameOverride;

	public j(c tableNameOverride) {
		this.tableNameOverride = tableNameOverride;
	}

	public static class c {
		final String tableName;

		public c(String tableName) {
			this.tableName = tableName;
		}
	}
}
