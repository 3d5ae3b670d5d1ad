// Stand-in for the THub sign-in server and Facebook's Graph API, which can't be had here: one HTTP
// server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers from the accounts it is
// started with. Used by the tests and by the README's start.
package com.vallenor.library.stubs

import android.content.Context
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.vallenor.library.features.thub.THubUtils
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class SignInServer(private val accounts: Map<String, Account>) : AutoCloseable {

    /**
     * A Facebook user, known by its access token. linked: it has a THub account; disabled: THub
     * refuses it.
     */
    class Account(
        val id: String, val firstName: String, val lastName: String, val email: String,
        val linked: Boolean, val disabled: Boolean = false
    )

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:" + server.address.port

    /** The sessions handed out, each with the token it was given for. */
    val sessions = HashMap<String, String>()

    init {
        server.createContext("/auth/facebook") { exchange ->
            val token = form(exchange.requestBody.bufferedReader().readText())["access_token"]
            val account = accounts[token]
            when {
                account == null -> reply(exchange, 401, "")
                account.disabled -> reply(exchange, 200, "NOT_LOGGED_IN")
                !account.linked -> reply(exchange, 200, "LOGIN_NEEDS_EMAIL")
                else -> {
                    val session = UUID.randomUUID().toString()
                    synchronized(sessions) { sessions[session] = token!! }
                    reply(exchange, 200, "LOGGED_IN $session")
                }
            }
        }
        server.createContext("/me") { exchange ->
            val account = accounts[form(exchange.requestURI.rawQuery)["access_token"]]
            if (account == null) {
                reply(exchange, 400, "")
            } else {
                reply(exchange, 200, JSONObject().put("id", account.id).put("first_name", account.firstName)
                    .put("last_name", account.lastName).put("email", account.email).toString())
            }
        }
        server.start()
    }

    /** Points the app's THub and Graph API settings at this server. */
    fun pointAt(context: Context) {
        context.getSharedPreferences(THubUtils.SETTINGS, Context.MODE_PRIVATE).edit()
            .putString(THubUtils.SERVER_URL, url).putString(THubUtils.GRAPH_URL, url).commit()
    }

    override fun close() {
        server.stop(0)
    }

    private fun form(text: String?): Map<String, String> = text.orEmpty().split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
