// Stand-in for an AWS DynamoDB mapper annotation on an attribute getter (obfuscated as
// com.amazonaws.services.dynamodb.a.n); the mapper stand-in stores it like any attribute.
package com.amazonaws.services.dynamodb.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface n {
	// attributeName
	String a();
}
