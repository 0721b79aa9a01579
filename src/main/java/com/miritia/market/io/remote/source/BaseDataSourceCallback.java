package com.miritia.market.io.remote.source;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result callback of every V3 request and data source: onSuccess(param, result) or
 * onFailure(param, error), called on the main thread. The requests read which model the caller
 * wants from the type arguments the subclass declares (e.g. List&lt;AppInfo&gt; or
 * List&lt;ItemAdapterInfo&gt; from the same answer), so a subclass names R concretely.
 */
public abstract class BaseDataSourceCallback<P, R> {

    public abstract void onSuccess(P param, R result);

    public abstract void onFailure(P param, Throwable throwable);

    /**
     * R as the subclasses declare it (through generic intermediate classes too); Object when it is
     * not declared.
     */
    public final Type resultType() {
        Map<TypeVariable<?>, Type> bound = new HashMap<>();
        Class<?> k = getClass();
        while (k != null && k != BaseDataSourceCallback.class) {
            Type sup = k.getGenericSuperclass();
            Class<?> raw = k.getSuperclass();
            if (sup instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) sup).getActualTypeArguments();
                TypeVariable<?>[] vars = raw.getTypeParameters();
                for (int i = 0; i < vars.length; i++) {
                    bound.put(vars[i], args[i] instanceof TypeVariable && bound.containsKey(args[i])
                            ? bound.get(args[i]) : args[i]);
                }
            }
            k = raw;
        }
        Type r = bound.get(BaseDataSourceCallback.class.getTypeParameters()[1]);
        return r == null || r instanceof TypeVariable ? Object.class : r;
    }

    /** Whether R is a List. */
    public final boolean wantsList() {
        return List.class.isAssignableFrom(raw(resultType()));
    }

    /** The element class when R is List&lt;X&gt;, otherwise the class of R. */
    public final Class<?> resultClass() {
        Type r = resultType();
        if (List.class.isAssignableFrom(raw(r))) {
            if (r instanceof ParameterizedType) {
                return raw(((ParameterizedType) r).getActualTypeArguments()[0]);
            }
            return Object.class;
        }
        return raw(r);
    }

    private static Class<?> raw(Type t) {
        if (t instanceof Class) {
            return (Class<?>) t;
        }
        if (t instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) t).getRawType();
        }
        return Object.class;
    }
}
