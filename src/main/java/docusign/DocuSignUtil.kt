package docusign

import app.model.BinderTransaction
import com.belrazo.util.Log
import app.model.docs.UserCredentials
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import org.json.JSONObject

/**
 * Class for DocuSign-related utility methods
 */
class DocuSignUtil {
    /**
     * Callback classes for use by the `handleTransaction()` function.
     */
    private object DeleteSuccessCallback : () -> Unit {
        /**
         * Stateless singletons, so every handled transaction shares the same pair of logging
         * callbacks.
         */
        override fun invoke() = logSuccess()

        fun logSuccess() {
            Log.d("DocuSignUtil", "deleteEnvelope success")
        }
    }

    private object DeleteFailureCallback : (Int, String?) -> Unit {
        /**
         * Parameter order matches the failure callback used elsewhere here: error code first, then
         * the message.
         */
        override fun invoke(p1: Int, p2: String?) = logFailure(p1, p2)

        fun logFailure(errorCode: Int, message: String?) {
            Log.e("DocuSignUtil", "deleteEnvelope failed"
                    + " errorCode=$errorCode,message=$message")
        }
    }

    /**
     * Function to handle feed transactions related to DocuSign.
     * Deletes the envelope referenced by a transaction of type 75.
     */
    companion object {
        /**
         * @param scope A CoroutineScope object.
         *              If null, a MainScope is used.
         */
        @JvmStatic
        fun handleTransaction(
            scope: CoroutineScope?,
            transaction: BinderTransaction
        ) {
            // Only type 75 is handled; every other transaction type is ignored without logging.
            when(transaction.type) {
                75 -> {
                    val dsDataJson: JSONObject? = transaction.docuSignData
                    // Without DocuSign data there are no credentials or envelope to use, so
                    // nothing is deleted.
                    if (dsDataJson != null) {
                        val userCredentials = UserCredentials(dsDataJson)

                        // Get the envelopeId
                        val envelopeId = dsDataJson.optString("envelope_id", "")

                        // Make sure we have a scope to work with.
                        val gscope: CoroutineScope = scope ?: MainScope()

                        // Delete the envelope.
                        DocuSignClient.deleteEnvelope(
                            gscope,
                            envelopeId,
                            userCredentials,
                            DeleteSuccessCallback,
                            DeleteFailureCallback
                        )
                    } // End if (dsDataJson != null)
                } // End case...
            } // End when(transaction.type)
        } // End handleTransaction()
    }
}
