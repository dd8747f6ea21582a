package com.garletia.dias.ex;

/**
 * An installer error whose message is shown to the user as it is, without a stack trace.
 */
public class AgentConfiguratorException extends RuntimeException {

    public AgentConfiguratorException(String message) {
        super(message);
    }
}
