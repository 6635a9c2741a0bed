package com.ipotensic.baselib.exceptions;

/** The encoder can record none of the camera's sizes. */
public class ResolutionNotSupportException extends Exception {
    public ResolutionNotSupportException(String message) {
        super(message);
    }
}
