// Stand-in for the AWS DynamoDB mapper annotation DynamoDBAttribute (obfuscated as
// com.amazonaws.services.dynamodb.a.e).
package com.amazonaws.services.dynamodb.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * a() has no default here, while the AWS SDK's attributeName defaults to empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface e {
	// attributeName
	String a();
}
