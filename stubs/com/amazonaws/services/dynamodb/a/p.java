// Stand-in for the AWS DynamoDB mapper annotation DynamoDBTable (obfuscated as
// com.amazonaws.services.dynamodb.a.p).
package com.amazonaws.services.dynamodb.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface p {
	// tableName
	String a();
}
