/*
 * Builds one Retrofit client for a helpdesk service and exposes its ticket, search, comment,
 * upload and user calls through IssueAPI. issueAPI creates a new proxy on each call, but all
 * proxies share one Retrofit instance, made on first use from WebAPI.FRESHDESK_BASE_URL. Every
 * request passes through an interceptor that adds a Basic Authorization header built from
 * WebAPI.FRESHDESK_CREDENTIALS. The client's dispatcher lets only one asynchronous call run at a
 * time.
 */
package com.cyvazo.retrofit;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cyvazo.models.ReqAddComment;
import com.cyvazo.models.request.TicketMultipleCommentModel;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

class ZenDeskAPI {

    /**
     * The instance is built lazily by getRetrofitInstance and then reused, so the base URL read on
     * first use stays fixed even if WebAPI's field changes later.
     */
    private static Retrofit retrofit;

    static IssueAPI issueAPI() {
        return getRetrofitInstance().create(IssueAPI.class);
    }

    private static Retrofit getRetrofitInstance() {
        if (retrofit == null) {
            final Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(WebAPI.FRESHDESK_BASE_URL);
            Gson gson = new GsonBuilder()
                    .setPrettyPrinting()
                    .create();
            builder.addConverterFactory(GsonConverterFactory.create(gson));
            OkHttpClient okHttpClient = getClient();
            // With a limit of one, OkHttp queues enqueued calls and runs them one after another.
            // Calls made with execute are not held back by this limit.
            okHttpClient.dispatcher().setMaxRequests(1);
            builder.client(okHttpClient);
            retrofit = builder.build();
        }
        return retrofit;
    }

    private static OkHttpClient getClient() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // The credentials are read on every request, so a change to them applies to the next call,
        // unlike a change to the base URL.
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                // NO_WRAP keeps the Base64 text on a single line, since a line break is invalid
                // inside a header. header replaces any Authorization value already on the request,
                // and the method and body are copied unchanged.
                Request request = original.newBuilder()
                        .header("Authorization", "Basic " + Base64.encodeToString(WebAPI.FRESHDESK_CREDENTIALS.getBytes(), Base64.NO_WRAP))
                        .method(original.method(), original.body())
                        .build();
                return chain.proceed(request);
            }
        });

        // All three timeouts are one hour, so a stalled call can wait that long before it fails.
        builder.readTimeout(60, TimeUnit.MINUTES);
        builder.writeTimeout(60, TimeUnit.MINUTES);
        builder.connectTimeout(60, TimeUnit.MINUTES);
        return builder.build();
    }

    /**
     * Paths are relative to the helpdesk base URL. getSearchList, searchByQuery and getContact all
     * share search.json.
     */
    public interface IssueAPI {
        @POST("tickets.json")
        Call<JsonElement> createIssue(@Body APICallImpl.TicketDetail ticketDetailModel);

        /**
         * encoded = true sends the query value without percent-encoding, so the caller must encode
         * it first. Retrofit still encodes the other query values.
         */
        @GET("users/{ID}/tickets/requested.json")
        Call<JsonElement> getList(@Path("ID") String userId, @Query(encoded = true, value = "query") String query, @Query("per_page") int size, @Query("page") int page, @Query("sort_by") String sort_by, @Query("sort_order") String sort_order);

        @GET("search.json")
        Call<JsonElement> getSearchList(@Query(encoded = true, value = "query") String query, @Query("per_page") int size, @Query("page") int page, @Query("sort_by") String sort_by, @Query("sort_order") String sort_order);

        @GET("search.json")
        Call<JsonElement> searchByQuery(@Query(encoded = true, value = "query") String query);

        @PUT("tickets/{ID}.json")
        @Multipart
        Call<JsonElement> updateIssue(@Path("ID") String ID, @Part() MultipartBody.Part file);

        @POST("users.json")
        Call<JsonElement> createContact(@Body RequestBody body);

        @GET("search.json")
        Call<JsonElement> getContact(@Query(encoded = true, value = "query") String query);

        @GET("tickets/{ID}.json")
        Call<JsonElement> getIssueById(@Path("ID") String ticket_id);

        @DELETE("tickets/{ID}")
        Call<JsonElement> deleteIssue(@Path("ID") String ticket_id);

        /**
         * The file name goes in the filename query parameter, and the RequestBody is sent with the
         * content type the caller set.
         */
        @POST("uploads.json")
        Call<JsonElement> updateIssueFile(@Query("filename") String name, @Body RequestBody body);

        @PUT("tickets/{ID}.json ")
        Call<JsonElement> addComment(@Path("ID") String ticket_id, @Body ReqAddComment reqAddComment);

        @GET("tickets/{ID}/comments.json")
        Call<JsonElement> getComments(@Path("ID") String ticket_id, @Query("page") int page, @Query("per_page") int per_page);

        @DELETE("uploads/{TOKEN}.json")
        Call<JsonElement> deleteFile(@Path("TOKEN") String TOKEN);

        @POST("imports/tickets.json")
        Call<JsonElement> createTicketWithMultipleComments(@Body TicketMultipleCommentModel body);

        @GET("tickets/{ticket_id}/macros/{id}/apply.json")
        Call<JsonElement> getTicketFromMacroID(@Path("ticket_id") String ticketId, @Path("id") String id);

        @PUT("tickets/{id}.json")
        Call<JsonElement> updateTicketMacro(@Path("id") String id, @Body JsonObject ticketWithCustomField);
    }

}
