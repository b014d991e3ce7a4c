package api.oauth;

import app.model.docs.OAuthClientTokens;
import app.model.docs.RespCode;
import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The client-token endpoints every integration service shares; the token is the raw access token. */
public interface ClientTokenApi {

    @GET("integration/oauth/client_tokens")
    Call<OAuthClientTokens> listTokens(@Query("service_type") String serviceType, @Query("access_token") String accessToken);

    @DELETE("integration/oauth/client_tokens/{auth_id}")
    Call<RespCode> revokeToken(@Path("auth_id") String authId, @Query("access_token") String accessToken);
}
