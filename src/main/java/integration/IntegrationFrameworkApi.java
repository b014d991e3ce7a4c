package integration;

import ap.h0_2;

import api.oauth.ClientTokenApi;

import app.model.docs.InvocationsInfo;
import app.model.docs.RespCode;

import sq.i_2;
import sq.o_2;
import sq.s_2;

public interface IntegrationFrameworkApi extends ClientTokenApi {

    /**
     * The version segment v1 is part of the path, so each call names its version explicitly.
     */
    @o_2("integration/framework/v1/apps/{app_id}/functions/action/invocations")
    qq.b_2<InvocationsInfo> invokeFrameworkAction(@i_2("Authorization") String authorization, @s_2("app_id") String appId, @sq.a_2 h0_2 body);

    /**
     * Connections are looked up by auth_id, not app_id.
     */
    @sq.f_2("integration/framework/v1/connections/{auth_id}")
    qq.b_2<RespCode> getConnection(@i_2("Authorization") String authorization, @s_2("auth_id") String authId);
}
