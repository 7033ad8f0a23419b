// Stand-in for the AWS DynamoDB ResourceNotFoundException.
package com.amazonaws.services.dynamodb.model;

import com.amazonaws.b_2;

public class ResourceNotFoundException extends b_2 {
	public ResourceNotFoundException(String message) {
		super(message, null);
	}
}
