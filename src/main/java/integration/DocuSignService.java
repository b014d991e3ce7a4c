package integration;

import ap.h0_2;
import ap.j0_2;

import api.oauth.ClientTokenApi;

import app.model.docs.DocumentList;
import app.model.docs.DsTemplate;
import app.model.docs.DsTemplateList;
import app.model.docs.DsUserInfo;
import app.model.docs.DSEnvelope;
import app.model.docs.DSRecipientList;
import app.model.docs.DSRecipientView;
import app.model.docs.RespCode;

import sq.h_2;
import sq.i_2;
import sq.o_2;
import sq.p_2;
import sq.s_2;
import sq.t_2;

/**
 * Every call takes the Authorization value first, and each braced name in a path matches the
 * String or int parameter given the same name.
 */
public interface DocuSignService extends ClientTokenApi {

    @sq.f_2("integration/docusign/accounts")
    qq.b_2<DsUserInfo> getAccounts(@i_2("Authorization") String authorization);

    @sq.f_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents")
    qq.b_2<DocumentList> listDocuments(@i_2("Authorization") String authorization, @s_2("account_id") String accountId, @s_2("envelope_id") String envelopeId);

    @sq.f_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    qq.b_2<DSRecipientList> getRecipients(@i_2("Authorization") String authorization, @s_2("account_id") String accountId, @s_2("envelope_id") String envelopeId);

    /**
     * This delete carries a body, declared with hasBody = true and the method string "DELETE",
     * unlike deleteEnvelope below, which takes none.
     */
    @h_2(hasBody = true, method = "DELETE", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    qq.b_2<RespCode> deleteRecipients(@i_2("Authorization") String authorization, @s_2("account_id") String accountId, @s_2("envelope_id") String envelopeId, @sq.a_2 h0_2 body);

    @sq.b_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    qq.b_2<RespCode> deleteEnvelope(@i_2("Authorization") String authorization, @s_2("account_id") String accountId, @s_2("envelope_id") String envelopeId);

    /**
     * Recipient and envelope updates share one annotation and differ only by path.
     */
    @p_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    qq.b_2<RespCode> updateRecipients(@i_2("Authorization") String authorization, @s_2("account_id") String accountId, @s_2("envelope_id") String envelopeId, @sq.a_2 h0_2 body);

    @p_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    qq.b_2<RespCode> updateEnvelope(@i_2("Authorization") String authorization, @s_2("account_id") String accountId, @s_2("envelope_id") String envelopeId, @sq.a_2 h0_2 body);

    @o_2("integration/docusign/accounts/{account_id}/envelopes")
    qq.b_2<DSEnvelope> createEnvelope(@i_2("Authorization") String authorization, @s_2("account_id") String accountId, @sq.a_2 h0_2 body);

    @o_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/views/recipient")
    qq.b_2<DSRecipientView> createRecipientView(@i_2("Authorization") String authorization, @s_2("account_id") String accountId, @s_2("envelope_id") String envelopeId, @sq.a_2 h0_2 body);

    @sq.f_2("integration/docusign/accounts/{account_id}/templates/{template_id}")
    qq.b_2<DsTemplate> getTemplate(@i_2("Authorization") String authorization, @s_2("account_id") String accountId, @s_2("template_id") String templateId);

    /**
     * startPosition and count are primitive ints, so they always carry a value, while category and
     * searchText are Strings.
     */
    @sq.f_2("integration/docusign/accounts/{account_id}/templates")
    qq.b_2<DsTemplateList> listTemplates(@i_2("Authorization") String authorization, @s_2("account_id") String accountId, @t_2("category") String category, @t_2("search_text") String searchText, @t_2("start_position") int startPosition, @t_2("count") int count);

    /**
     * The method string "DOWNLOAD" is not a standard HTTP method. The caller supplies the Accept
     * value on every call.
     */
    @h_2(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents/{document_id}")
    qq.b_2<j0_2> downloadDocument(@i_2("Authorization") String authorization, @i_2("Accept") String accept, @s_2("account_id") String accountId, @s_2("envelope_id") String envelopeId, @s_2("document_id") String documentId);

    /**
     * The page number is an int, unlike the String identifiers before it.
     */
    @h_2(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents/{document_id}/pages/{page_number}")
    qq.b_2<j0_2> downloadDocumentPage(@i_2("Authorization") String authorization, @i_2("Accept") String accept, @s_2("account_id") String accountId, @s_2("envelope_id") String envelopeId, @s_2("document_id") String documentId, @s_2("page_number") int pageNumber);

    @h_2(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/templates/{template_id}/documents/{document_id}")
    qq.b_2<j0_2> downloadTemplateDocument(@i_2("Authorization") String authorization, @i_2("Accept") String accept, @s_2("account_id") String accountId, @s_2("template_id") String templateId, @s_2("document_id") String documentId);

    @h_2(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/templates/{template_id}/documents/{document_id}/pages/{page_number}")
    qq.b_2<j0_2> downloadTemplatePage(@i_2("Authorization") String authorization, @i_2("Accept") String accept, @s_2("account_id") String accountId, @s_2("template_id") String templateId, @s_2("document_id") String documentId, @s_2("page_number") int pageNumber);

    /**
     * This is the only path here written with a leading slash. All the others are relative.
     */
    @sq.f_2("/integration/docusign/accounts/{account_id}/auth")
    qq.b_2<RespCode> getAccountAuth(@i_2("Authorization") String authorization, @s_2("account_id") String accountId);
}
