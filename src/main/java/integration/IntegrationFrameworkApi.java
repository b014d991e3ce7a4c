/*
 * Declares two Retrofit calls under integration/framework/v1: a POST that invokes an action for an
 * app id with a caller-built body, and a GET of one connection by auth id.
 */
package integration;

import okhttp3.RequestBody;

import api.oauth.ClientTokenApi;

import app.model.docs.InvocationsInfo;
import app.model.docs.RespCode;

import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IntegrationFrameworkApi extends ClientTokenApi {

    @POST("integration/framework/v1/apps/{app_id}/functions/action/invocations")
    retrofit2.Call<InvocationsInfo> invokeFrameworkAction(@Header("Authorization") String authorization, @Path("app_id") String appId, @retrofit2.http.Body RequestBody body);

    @retrofit2.http.GET("integration/framework/v1/connections/{auth_id}")
    retrofit2.Call<RespCode> getConnection(@Header("Authorization") String authorization, @Path("auth_id") String authId);
}
