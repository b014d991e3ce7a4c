/*
 * Declares Retrofit calls for accounts, envelopes, recipients and templates under
 * integration/docusign. Each method returns an unexecuted retrofit2.Call that the caller must
 * execute or enqueue; the Authorization header carries whatever string is passed, and bodies go
 * out as the caller's prebuilt RequestBody with its own content type.
 */
package integration;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import api.oauth.ClientTokenApi;

import app.model.docs.DocumentList;
import app.model.docs.DsTemplate;
import app.model.docs.DsTemplateList;
import app.model.docs.DsUserInfo;
import app.model.docs.DSEnvelope;
import app.model.docs.DSRecipientList;
import app.model.docs.DSRecipientView;
import app.model.docs.RespCode;

import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DocuSignService extends ClientTokenApi {

    /**
     * Needs only the Authorization value; every other call here also takes an account id path
     * segment.
     */
    @retrofit2.http.GET("integration/docusign/accounts")
    retrofit2.Call<DsUserInfo> getAccounts(@Header("Authorization") String authorization);

    /**
     * Path values are URL-encoded by default, so ids with reserved characters stay inside one path
     * segment.
     */
    @retrofit2.http.GET("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents")
    retrofit2.Call<DocumentList> listDocuments(@Header("Authorization") String authorization, @Path("account_id") String accountId, @Path("envelope_id") String envelopeId);

    @retrofit2.http.GET("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    retrofit2.Call<DSRecipientList> getRecipients(@Header("Authorization") String authorization, @Path("account_id") String accountId, @Path("envelope_id") String envelopeId);

    /**
     * Retrofit refuses a body on its DELETE annotation, so the generic HTTP form with hasBody =
     * true sends a DELETE that carries one.
     */
    @HTTP(hasBody = true, method = "DELETE", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    retrofit2.Call<RespCode> deleteRecipients(@Header("Authorization") String authorization, @Path("account_id") String accountId, @Path("envelope_id") String envelopeId, @retrofit2.http.Body RequestBody body);

    /**
     * Unlike deleteRecipients, sends no body, only the two ids.
     */
    @retrofit2.http.DELETE("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    retrofit2.Call<RespCode> deleteEnvelope(@Header("Authorization") String authorization, @Path("account_id") String accountId, @Path("envelope_id") String envelopeId);

    /**
     * Same path as getRecipients and deleteRecipients, differing only by method and body.
     */
    @PUT("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    retrofit2.Call<RespCode> updateRecipients(@Header("Authorization") String authorization, @Path("account_id") String accountId, @Path("envelope_id") String envelopeId, @retrofit2.http.Body RequestBody body);

    @PUT("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    retrofit2.Call<RespCode> updateEnvelope(@Header("Authorization") String authorization, @Path("account_id") String accountId, @Path("envelope_id") String envelopeId, @retrofit2.http.Body RequestBody body);

    /**
     * Has no envelope id segment; it posts to the account's envelope collection.
     */
    @POST("integration/docusign/accounts/{account_id}/envelopes")
    retrofit2.Call<DSEnvelope> createEnvelope(@Header("Authorization") String authorization, @Path("account_id") String accountId, @retrofit2.http.Body RequestBody body);

    @POST("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/views/recipient")
    retrofit2.Call<DSRecipientView> createRecipientView(@Header("Authorization") String authorization, @Path("account_id") String accountId, @Path("envelope_id") String envelopeId, @retrofit2.http.Body RequestBody body);

    @retrofit2.http.GET("integration/docusign/accounts/{account_id}/templates/{template_id}")
    retrofit2.Call<DsTemplate> getTemplate(@Header("Authorization") String authorization, @Path("account_id") String accountId, @Path("template_id") String templateId);

    /**
     * Retrofit leaves out a query whose String value is null, so category and searchText are
     * optional, while the int start and count are always sent, e.g. 0 and 20 give
     * start_position=0&count=20.
     */
    @retrofit2.http.GET("integration/docusign/accounts/{account_id}/templates")
    retrofit2.Call<DsTemplateList> listTemplates(@Header("Authorization") String authorization, @Path("account_id") String accountId, @Query("category") String category, @Query("search_text") String searchText, @Query("start_position") int startPosition, @Query("count") int count);

    /**
     * DOWNLOAD is a custom method name sent as is, with no body by default. The raw ResponseBody
     * bypasses converters, so the caller reads and must close it, and the Accept argument names
     * the wanted format.
     */
    @HTTP(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents/{document_id}")
    retrofit2.Call<ResponseBody> downloadDocument(@Header("Authorization") String authorization, @Header("Accept") String accept, @Path("account_id") String accountId, @Path("envelope_id") String envelopeId, @Path("document_id") String documentId);

    /**
     * Same as downloadDocument with a page number appended, written as its decimal text.
     */
    @HTTP(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents/{document_id}/pages/{page_number}")
    retrofit2.Call<ResponseBody> downloadDocumentPage(@Header("Authorization") String authorization, @Header("Accept") String accept, @Path("account_id") String accountId, @Path("envelope_id") String envelopeId, @Path("document_id") String documentId, @Path("page_number") int pageNumber);

    /**
     * Template counterparts of the two envelope downloads, with template_id in place of
     * envelope_id.
     */
    @HTTP(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/templates/{template_id}/documents/{document_id}")
    retrofit2.Call<ResponseBody> downloadTemplateDocument(@Header("Authorization") String authorization, @Header("Accept") String accept, @Path("account_id") String accountId, @Path("template_id") String templateId, @Path("document_id") String documentId);

    @HTTP(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/templates/{template_id}/documents/{document_id}/pages/{page_number}")
    retrofit2.Call<ResponseBody> downloadTemplatePage(@Header("Authorization") String authorization, @Header("Accept") String accept, @Path("account_id") String accountId, @Path("template_id") String templateId, @Path("document_id") String documentId, @Path("page_number") int pageNumber);

    /**
     * This path begins with a slash, so Retrofit resolves it from the host root instead of beneath
     * any path in the base URL, unlike every other path here.
     */
    @retrofit2.http.GET("/integration/docusign/accounts/{account_id}/auth")
    retrofit2.Call<RespCode> getAccountAuth(@Header("Authorization") String authorization, @Path("account_id") String accountId);
}
