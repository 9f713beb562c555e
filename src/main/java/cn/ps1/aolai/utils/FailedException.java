package cn.ps1.aolai.utils;

/**
 * Stops a service call; the message, when given, names the reason (e.g. "invalidParams").
 */
public class FailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FailedException() {
        super();
    }

    public FailedException(String message) {
        super(message);
    }
}
