package com.example.mobilealarm1.communication;

public class Parameters {
	/**
	 * Compile-time constant: callers inline it and must be rebuilt after a change.
	 */
	public final static int TIMEOUT_TIME = 5000; //5000 default timeout time
}
