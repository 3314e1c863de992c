// Stand-in for the platform's API: the platform's exception; its message is the error code's message.
package kd.bos.exception;

public class KDException extends RuntimeException {

	public KDException(ErrorCode errorCode, Object... args) {
		super(errorCode.getMessage());
	}
}
