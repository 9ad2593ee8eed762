// Stand-in for the REST and RPC utility library's remote call failure.
package org.jkiss.utils.rest;

public class RpcException extends RuntimeException {

    private final String errorClass;

    public RpcException(String message) {
        this(message, null);
    }

    public RpcException(String message, String errorClass) {
        super(message);
        this.errorClass = errorClass;
    }

    public String getErrorClass() {
        return errorClass;
    }
}
