package com.melretor.extstream;

/**
 * A callback that takes one argument.
 */
public interface RunnableWithArg {
	public void run(Object arg);
}
