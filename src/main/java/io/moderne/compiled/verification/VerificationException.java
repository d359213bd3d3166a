package io.moderne.compiled.verification;

/**
 * Carries the message of a compile error or missing type into the warning that marks it.
 */
public class VerificationException extends Exception {
    public VerificationException(String message) {
        super(message);
    }
}
