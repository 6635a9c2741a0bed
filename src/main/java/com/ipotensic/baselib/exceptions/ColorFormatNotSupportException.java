package com.ipotensic.baselib.exceptions;

/** The encoder offers no usable YUV color format. */
public class ColorFormatNotSupportException extends Exception {
}
