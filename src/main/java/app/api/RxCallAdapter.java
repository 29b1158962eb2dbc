/*
 * Adapts Retrofit calls so the server's BaseDTO envelope is parsed, checked and stripped before
 * callers see it. responseType asks the converter for BaseDTO of the declared type. adapt then
 * chains the error wrapper and the data extractor onto the Observable or Maybe made by the
 * delegate. The constructor builds both functions, and adapt relies on them being set.
 */
package app.api;

import com.belretra.base.net.BaseDTO;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;

import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.CallAdapter;

public class RxCallAdapter implements CallAdapter {

    /**
     * Adapter from the RxJava2 factory; it creates the reactive type that this class decorates.
     */
    public final CallAdapter delegate;
    public Function<Throwable, ObservableSource> onErrorFunction;
    public Function dataExtractor;

    public RxCallAdapter(@NotNull CallAdapter adapter) {
        this.delegate = adapter;
        initErrorHandler();
        initDataMapper();
    }

    public static void checkResponse(RxCallAdapter adapter, BaseDTO response) {
        adapter.checkSuccess(response);
    }

    @Override
    public Type responseType() {
        // Example: a service returning Observable<User> has delegate type User, so the body is
        // parsed as BaseDTO<User>.
        Type type = delegate.responseType();
        return TypeToken.getParameterized(BaseDTO.class, type).getType();
    }

    @Override
    public Object adapt(Call call) {
        if (call == null) return null;

        Object result = delegate.adapt(call);

        // Errors from the call itself are turned into ApiException first. map runs afterwards, so
        // a failure raised by checkSuccess does not pass through onErrorFunction; checkSuccess
        // wraps its own failure with ApiException.create.
        if (result instanceof Observable)
            return ((Observable) result)
                    .onErrorResumeNext(onErrorFunction)
                    .map(dataExtractor);

        if (result instanceof Maybe)
            return ((Maybe) result)
                    .onErrorResumeNext(onErrorFunction)
                    .map(dataExtractor);

        // Any other reactive type is returned without unwrapping.
        return result;
    }

    /**
     * 解析数据
     */
    public final void initDataMapper() {
        dataExtractor = new Function() {
            @Override
            public Object apply(Object obj) {
                if (obj instanceof BaseDTO) {
                    BaseDTO response = (BaseDTO) obj;
                    // 判断是否成功：success
                    checkResponse(RxCallAdapter.this, response);
                    if (response.getData() != null) {
                        return response.getData();
                    }

                    // map may not emit null in RxJava 2, so a successful response with no data
                    // emits a placeholder Object.
                    return new Object();
                }
                return null;
            }
        };
    }

    /**
     * 配置异常统一处理handler，将所有异常进行包装
     */
    public final void initErrorHandler() {
        onErrorFunction = new Function<Throwable, ObservableSource>() {
            @Override
            public ObservableSource apply(Throwable throwable) throws Exception {
                return Observable.error(ApiException.create(throwable));
            }
        };
    }

    /**
     * 检查请求成功
     */
    public final void checkSuccess(BaseDTO response) {
        if (!response.getSuccess()) {
            String message = response.getMessage();
            ApiException exception = new ApiException(message);
            // Exceptions.propagate throws, so the map step fails and the subscriber receives the
            // error instead of data.
            Exceptions.propagate(ApiException.create(exception));
        }
    }
}
