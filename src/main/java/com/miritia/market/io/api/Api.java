package com.miritia.market.io.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.miritia.market.base.MyApplication;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.io.remote.source.BaseDataSourceCallback;

import java.io.IOException;
import java.util.Map;

/**
 * The network plumbing of the V3 requests (io.api, io.net, io.remote, io.http): the market's
 * endpoints, a GET or form POST through Ion, and delivery of the parsed result (or the error) to a
 * BaseDataSourceCallback on the main thread.
 */
public final class Api {

    /** The catalogue: + "&a=..." (the same server as the main version's UrlGet.URL_BASE). */
    public static final String CATALOG = UrlGet.URL_BASE;
    /** The openbox API (POST a=upgrade / commentup / search ...). */
    public static final String OPENBOX = "http://s.market.example/index.php?m=openbox&c=index";
    /** Gift packs (POST act=...). */
    public static final String LIBAO = "http://www.giftstore.example/api.php?op=libao";

    /** Turns the server's JSON answer into the callback's result (LATER when it delivers by itself). */
    public interface Answer {
        Object parse(JsonObject json) throws Exception;
    }

    /** Returned by an Answer that hands on to a further request, which delivers. */
    public static final Object LATER = new Object();

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Api() {
    }

    static Context context() {
        return MyApplication.getInstance();
    }

    /** GET url; the answer runs on the main thread. */
    public static void get(String url, BaseDataSourceCallback<Void, ?> callback, Answer answer) {
        call(Ion.with(context()).load(url).noCache(), null, callback, answer);
    }

    /** POST url with form fields; the answer runs on the main thread. */
    public static void post(String url, Map<String, String> form, BaseDataSourceCallback<Void, ?> callback, Answer answer) {
        call(Ion.with(context()).load(url).noCache(), form, callback, answer);
    }

    private static void call(Builders.Any.B request, Map<String, String> form,
                             final BaseDataSourceCallback<Void, ?> callback, final Answer answer) {
        com.koushikdutta.ion.future.ResponseFuture<JsonObject> future;
        if (form == null || form.isEmpty()) {
            future = request.asJsonObject();
        } else {
            Builders.Any.U body = null;
            for (Map.Entry<String, String> e : form.entrySet()) {
                String value = e.getValue() == null ? "" : e.getValue();
                body = body == null ? request.setBodyParameter(e.getKey(), value) : body.setBodyParameter(e.getKey(), value);
            }
            future = body.asJsonObject();
        }
        future.withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> response) {
                if (e == null && response != null) {
                    e = response.getException();
                }
                if (e == null && response.getHeaders() != null && response.getHeaders().getResponseCode() >= 400) {
                    e = new IOException("HTTP " + response.getHeaders().getResponseCode());
                }
                if (e == null && response.getResult() == null) {
                    e = new IOException("empty answer");
                }
                if (e != null) {
                    fail(callback, e);
                    return;
                }
                Object result;
                try {
                    result = answer.parse(response.getResult());
                } catch (Exception ex) {
                    fail(callback, ex);
                    return;
                }
                if (result != LATER) {
                    deliver(callback, result);
                }
            }
        });
    }

    /** Hands a result to the callback (on the main thread when called from elsewhere). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliver(final BaseDataSourceCallback callback, final Object result) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onSuccess(null, result);
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(null, result);
                }
            });
        }
    }

    public static void fail(final BaseDataSourceCallback<Void, ?> callback, final Throwable error) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onFailure(null, error);
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(null, error);
                }
            });
        }
    }

    /** A failed answer: the server's status was not the success value. */
    public static class ApiException extends IOException {
        public ApiException(String message) {
            super(message);
        }
    }
}
