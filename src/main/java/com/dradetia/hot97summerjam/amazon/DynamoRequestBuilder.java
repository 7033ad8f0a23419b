/*
 * Collects an operation, a message and a payload through setters; unlike DynamoRequest, it also
 * keeps a message string.
 */
package com.dradetia.hot97summerjam.amazon;

public class DynamoRequestBuilder {
    private DynamoRequest.Operation operation;
    private String message;
    private Object payload;

    public void setOperation(DynamoRequest.Operation operation) {this.operation = operation;   }

    public void setMessage(String message) {this.message = message;    }

    public void setPayload(Object payload) { this.payload = payload;  }
}
