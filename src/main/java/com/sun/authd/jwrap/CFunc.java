package com.sun.authd.jwrap;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

/**
 * A C function of a shared library, called through JNA.
 */
public class CFunc {

    private Function _function;

    public CFunc(String library, String function) {
	_function = NativeLibrary.getInstance(library).getFunction(function);
    }

    public int callInt(Object[] args) {
	return _function.invokeInt(args);
    }

    // The C pointer returned; getString(0) reads it as a C string
    public Pointer callCPtr(Object[] args) {
	return _function.invokePointer(args);
    }
}
