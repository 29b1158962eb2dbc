/*
 * Turns any failure into an ApiException. An ApiException is returned unchanged; anything else is
 * wrapped with its own message and kept as the cause.
 */
package app.api;

/**
 * 接口异常：服务端返回失败，或请求本身出错
 */
public class ApiException extends RuntimeException {

    public ApiException(String message) {
        super(message);
    }

    public static ApiException create(Throwable throwable) {
        if (throwable instanceof ApiException) {
            return (ApiException) throwable;
        }
        ApiException exception = new ApiException(throwable.getMessage());
        exception.initCause(throwable);
        return exception;
    }
}
