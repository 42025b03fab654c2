/*
 * Retrofit view of the role-names endpoint, which returns the names as a JSON list.
 */
package io.confluent.rbacapi.retrofit.v1;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface V1RbacRestApi {

  @GET("security/1.0/roleNames")
  Call<List<String>> getRoleNames();
}
