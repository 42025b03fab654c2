/*
 * Builds that Retrofit client for a plain-HTTP host and port. An OkHttp interceptor adds the same
 * Basic Authorization header to every request, and Jackson decodes the bodies.
 */
package io.confluent.rbacapi.retrofit.v1;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class V1RbacRetrofitFactory {

  public static V1RbacRestApi build(String host, int port, String user, String password) {
    // Encodes user:password once; the interceptor reuses this header value on every call.
    String credentials = Credentials.basic(user, password);
    OkHttpClient client = new OkHttpClient.Builder()
        .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Authorization", credentials).build()))
        .build();
    return new Retrofit.Builder()
        .baseUrl("http://" + host + ":" + port + "/")
        .client(client)
        .addConverterFactory(JacksonConverterFactory.create())
        .build()
        .create(V1RbacRestApi.class);
  }
}
