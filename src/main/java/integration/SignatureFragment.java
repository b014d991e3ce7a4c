package integration;

import okhttp3.RequestBody;

import api.oauth.ClientTokenApi;

import app.model.docs.IxrerexActions;
import app.model.docs.InputList;
import model.JumioTransaction;

import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * All three endpoints sit under integration/apps/ixrerex. The transaction and action calls take a
 * body, while the inputs call takes only the Authorization value.
 */
public interface SignatureFragment extends ClientTokenApi {

    @POST("integration/apps/ixrerex/apis/transaction/invoke")
    retrofit2.Call<JumioTransaction> invokeIxrerexTransaction(@Header("Authorization") String authorization, @retrofit2.http.Body RequestBody body);

    @POST("integration/apps/ixrerex/apis/action/invoke")
    retrofit2.Call<IxrerexActions> invokeIxrerexAction(@Header("Authorization") String authorization, @retrofit2.http.Body RequestBody body);

    @retrofit2.http.GET("integration/apps/ixrerex/inputs")
    retrofit2.Call<InputList> getIxrerexInputs(@Header("Authorization") String authorization);
}
