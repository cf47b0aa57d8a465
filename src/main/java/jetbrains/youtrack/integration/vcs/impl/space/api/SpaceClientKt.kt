@file:JvmName("SpaceClientKt")

package jetbrains.youtrack.integration.vcs.impl.space.api

import java.util.Base64

import retrofit2.Call

/**
 * HTTP Basic: UTF-8 bytes of "clientId:clientSecret", Base64-encoded.
 */
fun SpaceAuthClient.token(clientId: String, clientSecret: String): Call<SpaceToken> =
    this._token(authorization = "Basic " + Base64.getEncoder().encodeToString("$clientId:$clientSecret".toByteArray()))
