/*
 * Immutable result holder in which errId 0 with a null error, as made by newSuccess, marks
 * success, while other codes carry a message and optionally the Throwable behind it.
 */
package engine;

/**
 * 封装一个包含错误码和错误提示的返回值类，返回成功也封装成一个对象
 */
public class RetValue {
    /**
     * 错误码
     */
    public final int errId;

    /**
     * 错误提示
     */
    public final String error;

    public final Throwable cause;

    /**
     * The factories are package-private, so only code in the engine package builds results; the
     * two-argument form leaves cause null.
     */
    static RetValue newError(int errId, String error) {
        return new RetValue(errId, error);
    }

    static RetValue newErrorWithCause(int errId, String error, Throwable cause) {
        return new RetValue(errId, error, cause);
    }

    static RetValue newSuccess() {
        return new RetValue(0, null);
    }

    private RetValue(int errId, String error) {
        this.errId = errId;
        this.error = error;
        cause = null;
    }

    private RetValue(int errId, String error, Throwable cause) {
        this.errId = errId;
        this.error = error;
        this.cause = cause;
    }

    @Override
    public String toString() {
        // cause is printed only when present.
        if (cause == null) {
            return "RetValue{" +
                    "errId=" + errId +
                    ", error='" + error + '\'' +
                    '}';
        } else {
            return "RetValue{" +
                    "errId=" + errId +
                    ", error='" + error + '\'' +
                    ", cause=" + cause +
                    '}';
        }
    }


}
