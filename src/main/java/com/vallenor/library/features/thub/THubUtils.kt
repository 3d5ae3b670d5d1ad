/*
 * Talks to the THub server over HttpURLConnection and to Facebook's Graph API with plain URL
 * reads. Every address comes from address, which prefixes a path with a setting read fresh from
 * SharedPreferences. loginWithFacebookAsync runs on CompletableFuture's default executor and
 * stores the session it gets; logout clears it. retrieveFacebookUserData blocks its caller and
 * returns values ordered as FACEBOOK_FIELDS, the same order UserInfoWaitFragment uses to name its
 * query parameters.
 */
package com.vallenor.library.features.thub

import android.app.Activity
import android.content.Context
import android.net.Uri
import arrow.core.Either
import com.vallenor.library.repository.ErrorResult
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/** The message of an ErrorResult when THub refuses the session. */
const val NET_ERROR_UNAUTHORIZED = "NET_ERROR_UNAUTHORIZED"

/**
 * Signs in to the THub server. Its address and that of Facebook's Graph API are settings: the
 * SharedPreferences SETTINGS, keys SERVER_URL and GRAPH_URL.
 */
class THubUtils(private val context: Context) {
    enum class AUTH_TYPE { FACEBOOK }

    enum class LOGIN_RESULT { NOT_LOGGED_IN, LOGGED_IN, LOGIN_NEEDS_EMAIL }

    /** The session THub answered the last login with; null when logged out. */
    var session: String? = null
        private set

    /**
     * Hands the Facebook token to THub, which answers with a LOGIN_RESULT name, then for
     * LOGGED_IN the session.
     */
    fun loginWithFacebookAsync(activity: Activity, fbToken: String): Future<Either<ErrorResult, LOGIN_RESULT>> {
        val url = address(SERVER_URL, "auth/facebook")
        return CompletableFuture.supplyAsync {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                // The token is URL-encoded into a form body; doOutput must be set before
                // outputStream is opened, or the POST can't send it.
                connection.outputStream.use { it.write(("access_token=" + Uri.encode(fbToken)).toByteArray()) }
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        // Example: a body of LOGGED_IN s1 splits into LOGGED_IN and s1, so the
                        // result is LOGGED_IN and the session is s1. For the other results,
                        // session keeps its earlier value.
                        val answer = connection.inputStream.bufferedReader().use { it.readText() }.trim().split(" ")
                        val result = LOGIN_RESULT.valueOf(answer[0])
                        if (result == LOGIN_RESULT.LOGGED_IN) {
                            session = answer[1]
                        }
                        Either.Right(result)
                    }
                    // Callers can tell a refused session from other failures by comparing the
                    // message with NET_ERROR_UNAUTHORIZED.
                    HttpURLConnection.HTTP_UNAUTHORIZED -> Either.Left(ErrorResult(NET_ERROR_UNAUTHORIZED))
                    else -> Either.Left(ErrorResult("HTTP " + connection.responseCode))
                }
            } catch (e: IOException) {
                // An IOException becomes a Left carrying the exception's text, instead of
                // completing the future exceptionally.
                Either.Left(ErrorResult(e.toString()))
            }
        }
    }

    /**
     * The Facebook profile values that sign-up needs, in the order of FACEBOOK_FIELDS; null when
     * the Graph API can't give them.
     */
    fun retrieveFacebookUserData(token: String): Array<String>? {
        val url = address(GRAPH_URL, "me?fields=" + FACEBOOK_FIELDS.joinToString(",") + "&access_token=" + Uri.encode(token))
        return try {
            val profile = JSONObject(URL(url).readText())
            // A field missing from the profile does not fail the call; optString gives its default
            // for that slot.
            Array(FACEBOOK_FIELDS.size) { profile.optString(FACEBOOK_FIELDS[it]) }
        } catch (e: IOException) {
            null
        } catch (e: JSONException) {
            null
        }
    }

    fun logout() {
        session = null
    }

    /** The address of path on the server named by the setting key. */
    fun address(key: String, path: String): String =
        context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(key, "") + "/" + path

    companion object {
        const val SETTINGS = "thub"
        const val SERVER_URL = "server_url"
        const val GRAPH_URL = "graph_url"
        val FACEBOOK_FIELDS = arrayOf("id", "first_name", "last_name", "email")
    }
}
