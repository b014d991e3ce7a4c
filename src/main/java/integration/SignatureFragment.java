package integration;

import ap.h0_2;

import api.oauth.ClientTokenApi;

import app.model.docs.IxrerexActions;
import app.model.docs.InputList;
import model.JumioTransaction;

import sq.i_2;
import sq.o_2;

/**
 * All three endpoints sit under integration/apps/ixrerex. The transaction and action calls take a
 * body, while the inputs call takes only the Authorization value.
 */
public interface SignatureFragment extends ClientTokenApi {

    @o_2("integration/apps/ixrerex/apis/transaction/invoke")
    qq.b_2<JumioTransaction> invokeIxrerexTransaction(@i_2("Authorization") String authorization, @sq.a_2 h0_2 body);

    @o_2("integration/apps/ixrerex/apis/action/invoke")
    qq.b_2<IxrerexActions> invokeIxrerexAction(@i_2("Authorization") String authorization, @sq.a_2 h0_2 body);

    @sq.f_2("integration/apps/ixrerex/inputs")
    qq.b_2<InputList> getIxrerexInputs(@i_2("Authorization") String authorization);
}
