package com.obviza.app.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttp_Connection {

    static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    // Posts the form and returns the answer's body, whatever its status; "" when the request fails,
    // which the screens' JSON parsing turns into their failure message.
    public String getresponsefromformbody(String url, RequestBody body) {
        try {
            Request request = new Request.Builder().url(url).post(body).build();
            try (Response response = client.newCall(request).execute()) {
                return response.body() != null ? response.body().string() : "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
