/*
 * Wraps each call adapter built by the supplied RxJava2 factory in an RxCallAdapter, so service
 * methods receive unwrapped BaseDTO data and wrapped errors.
 */
package app.api;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public final class BaseDtoCallAdapterFactory extends CallAdapter.Factory {
    public final RxJava2CallAdapterFactory adapterFactory;

    @Override
    public CallAdapter get(Type type, Annotation[] annotations, Retrofit retrofit) {
        CallAdapter adapter = adapterFactory.get(type, annotations, retrofit);
        // Returning null tells Retrofit this factory cannot handle the type, so Retrofit tries the
        // next factory.
        if (adapter == null) {
            return null;
        }
        return new RxCallAdapter(adapter);
    }

    public BaseDtoCallAdapterFactory(@NotNull RxJava2CallAdapterFactory adapterFactory) {
        this.adapterFactory = adapterFactory;
    }
}
