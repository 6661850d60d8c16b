/*
 * Keeps one shared Retrofit proxy for ILyanApiService in a static field. getInstance creates it
 * lazily, and setToken or clearToken replace it outright. Each rebuild makes a new OkHttpClient
 * and Gson converter against the base URL current at that moment. A proxy fetched before a token
 * change keeps its old client, so callers must call getInstance again afterwards.
 */
package app.evvidex.code.network;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LyanApiService {
    static ILyanApiService service;

    public static ILyanApiService getInstance() {
        // After setToken has run, this returns the token-carrying proxy rather than building a
        // plain one.
        if (service != null) return service;

        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

        service = new Retrofit.Builder()
                .baseUrl(baseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build()
                .create(ILyanApiService.class);

        return service;
    }

    /**
     * Returns nothing; its only effect is to swap the shared proxy for one whose client has an
     * AuthInterceptor built from this token.
     */
    public static void setToken(String token) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new AuthInterceptor(token))
                .build();

        service = new Retrofit.Builder()
                .baseUrl(baseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build()
                .create(ILyanApiService.class);
    }

    /**
     * Builds the same plain client as a first getInstance call, but unconditionally, so any token
     * client set earlier is discarded.
     */
    public static ILyanApiService clearToken() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

        service = new Retrofit.Builder()
                .baseUrl(baseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build()
                .create(ILyanApiService.class);

        return service;
    }

    /**
     * The backend's base URL: the system property "lyan.api.baseUrl" when set, read on every
     * build so it can change after class load.
     */
    private static String baseUrl() {
        return System.getProperty("lyan.api.baseUrl", "https://api.backend.example");
    }
}
