package model

import app.model.docs.RespCode

/**
 * The reply of the identity-check transaction call: the server's code and message.
 */
class JumioTransaction : RespCode()
