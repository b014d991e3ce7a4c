package transactionfields

import app.model.BinderTransaction

/**
 * Fields of the "integration" object in a transaction's custom data; null when the transaction
 * has no integration data or the field is absent.
 */
fun BinderTransaction.getIntegrationAppId(): String? =
    getIntegrationData()?.optString("app_id", null)

fun BinderTransaction.getIntegrationServiceId(): String? =
    getIntegrationData()?.optString("service_id", null)

fun BinderTransaction.getIntegrationAccountId(): String? =
    getIntegrationData()?.optString("account_id", null)
