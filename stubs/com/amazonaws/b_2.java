// Stand-in for the AWS SDK's client exception (AmazonClientException, obfuscated as com.amazonaws.b_2).
package com.amazonaws;

public class b_2 extends RuntimeException {
	public b_2(String message, Throwable cause) {
		super(message, cause);
	}
}
