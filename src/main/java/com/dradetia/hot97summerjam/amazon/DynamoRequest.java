/*
 * Holds one request: which of the three Operation values to perform, and an untyped payload that
 * the receiver must cast to suit the operation.
 */
package com.dradetia.hot97summerjam.amazon;

public class DynamoRequest {


    public enum Operation {GET_TABLE_STATUS, SET_USER_DATA, GET_USER_DATA};
    private Operation operation;
    private Object payload;

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
