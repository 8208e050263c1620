/*
 * Holds one lazily built Retrofit instance over OkHttp and hands out service interfaces from it.
 * getRetrofitInstance builds it on first use from WebAPI.BASE_URL and a Gson converter. setToken
 * discards it so that the next call rebuilds it. The token and user id live in WebAPI's static
 * fields, which the header interceptor reads.
 */
package com.cyvazo.retrofit;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class API {

    static OkHttpClient client;

    /**
     * Caps the dispatcher at 20 requests running at once. Further calls wait in the dispatcher's
     * queue.
     */
    private static int MAX_REQUEST_COUNT = 20;

    private static Retrofit retrofit = null;

    /**
     * Each call creates a new service proxy, but all proxies share the cached Retrofit and its
     * client.
     */
    static UserAppDataAPI userAppData() {
        return getRetrofitInstance().create(UserAppDataAPI.class);
    }

    /**
     * Clearing retrofit makes the next getRetrofitInstance rebuild the client, so whether the
     * Authorization interceptor is present follows the new token.
     */
    public static void setToken(String token, String userID) {
        retrofit = null;
        WebAPI.TOKEN = token;
        WebAPI.USERID = userID;
    }

    static Retrofit getRetrofitInstance() {
        if (retrofit == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(WebAPI.BASE_URL);
            builder.addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setPrettyPrinting().create()));
            client = getClient();
            // The new client is also stored in the static field, replacing the previous one on
            // every rebuild.
            client.dispatcher().setMaxRequests(MAX_REQUEST_COUNT);
            builder.client(client);
            retrofit = builder.build();
        }
        return retrofit;
    }

    private static OkHttpClient getClient() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // The interceptor is added only for a non-empty token, so a client built without a token
        // sends no WebAPI.HEADER_KEY header.
        if (WebAPI.TOKEN.length() > 0)
            clientBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // header() replaces any existing value for that name. The value is
                    // HEADER_VALUE followed directly by WebAPI.TOKEN, read when each request is
                    // sent. Method and body are copied unchanged.
                    Request original = chain.request();

                    // Request customization: add request headers
                    Request.Builder requestBuilder = original.newBuilder()
                            .header(WebAPI.HEADER_KEY, WebAPI.HEADER_VALUE + WebAPI.TOKEN)
                            .method(original.method(), original.body());

                    Request request = requestBuilder.build();
                    return chain.proceed(request);
                }
            });

        // Connect, read and write timeouts are each set to two minutes.
        clientBuilder.readTimeout(2, TimeUnit.MINUTES);
        clientBuilder.writeTimeout(2, TimeUnit.MINUTES);
        clientBuilder.connectTimeout(2, TimeUnit.MINUTES);

        return clientBuilder.build();
    }
}
