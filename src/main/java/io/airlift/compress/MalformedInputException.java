/*
 * Unchecked exception for malformed input that stores the failing offset and appends it to the
 * message.
 */
package io.airlift.compress;

public class MalformedInputException
        extends RuntimeException {

    private final long offset;

    public MalformedInputException(long offset, String reason) {
        super(reason + ": offset=" + offset);
        this.offset = offset;
    }
}
