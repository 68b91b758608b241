package com.welnerix;

/**
 * <p>
 * Serves as an interface for the user to add a log handler, to handle library messages.
 * This handler Will be called each time a message is printed.
 * The instance will have to override the log method to acquire messages.
 * </p>
 * */
 public abstract class LogInterface{

    /**
     * Overriding enables a log method
     * Called on each printed message.
     * */
    public void log(String msg){}

}
