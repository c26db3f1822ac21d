// Stand-in for the club vendor's web service, which cannot be had here: an HTTP server on
// 127.0.0.1 that answers every LoginService and AppService call from an in-memory store seeded
// from stubs/test/club-data.json, and serves stubs/test/department.png for the department images.
package com.selsalix.motionvibe.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class ClubServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/"
    private val data = Gson().fromJson(File("stubs/test/club-data.json").readText().replace("{base}", url), JsonObject::class.java)
    private val members = data["Members"].asJsonArray.map { it.asJsonObject }
    private val organizations = data["Organizations"].asJsonArray.map { it.asJsonObject }
    private val sessions = HashMap<String, JsonObject>()

    init {
        server.createContext("/") { exchange ->
            val params = parse(exchange.requestURI.rawQuery) + parse(String(exchange.requestBody.readBytes()))
            val call = exchange.requestURI.path.removePrefix("/")
            val answer = if (call.startsWith("images/")) File("stubs/test/department.png").readBytes()
            else synchronized(this) { answer(call, params) }?.toString()?.toByteArray()
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, answer?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (answer != null) it.write(answer) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun parse(form: String?) = form.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        val (name, value) = (it.split("=", limit = 2) + "").map { part -> URLDecoder.decode(part, "UTF-8") }
        name to value
    }

    private fun answer(call: String, params: Map<String, String>): JsonElement? {
        val member = members.find { it["AppUserID"].asString == params["AppUserID"] }
        val organization = organization(params["OrganizationID"])
        return when (call) {
            "LoginInsert" -> members.find {
                it["Barcode"].asString == params["Barcode"] && it["LastName"].asString.equals(params["LastName"], true)
            } ?: unknownUser()
            "Register" -> when {
                member == null -> response("0", "Unknown member")
                members.any { it !== member && it["NetworkUserName"]?.asString == params["UserName"] } ->
                    response(member["AppUserID"].asString, "The username ${params["UserName"]} is taken")
                else -> {
                    update(member, params)
                    response(member["AppUserID"].asString, "Success")
                }
            }
            "Login" -> members.find {
                it["NetworkUserName"]?.asString == params["UserName"] && it["Password"]?.asString == params["Password"]
            }?.also { user ->
                val sessionId = UUID.randomUUID().toString()
                sessions[sessionId] = user
                user.addProperty("SessionID", sessionId)
            } ?: unknownUser()
            "UserInfo" -> sessions[params["SessionID"]] ?: unknownUser()
            "UpdateUser" -> member?.let {
                update(it, params)
                response(it["AppUserID"].asString, "Success")
            } ?: response("0", "Unknown member")
            "CheckIn" -> if (member == null || organization == null) response("0", "Unknown member or club") else {
                member.addProperty("TotalCheckIns", member["TotalCheckIns"].asInt + 1)
                response(member["AppUserID"].asString, "Success")
            }
            "Organization" -> organization ?: JsonNull.INSTANCE
            "Organizations" -> data["Organizations"]
            "OrganizationsAsClubs" -> JsonArray().apply {
                organizations.forEach { add(JsonObject().apply { add("ClubID", it["OrganizationID"]); add("Name", it["Name"]) }) }
            }
            "ScheduleList" -> JsonArray().apply {
                data["Schedules"].asJsonArray.filter { it.asJsonObject["AppUserID"].asString == params["AppUserID"] }.forEach { add(it) }
            }
            else -> null
        }
    }

    /** Stores the member's sent fields; a home club of 0 keeps the one the member has. */
    private fun update(member: JsonObject, params: Map<String, String>) {
        mapOf("FirstName" to "FirstName", "LastName" to "LastName", "UserName" to "NetworkUserName",
            "Password" to "Password", "Email" to "Email").forEach { (field, property) ->
            params[field]?.let { member.addProperty(property, it) }
        }
        if (organization(params["HomeClubID"]) != null) member.addProperty("FavoriteOrganizationID", params["HomeClubID"]!!.toInt())
    }

    private fun organization(id: String?) = organizations.find { it["OrganizationID"].asString == id }

    private fun unknownUser() = JsonObject().apply { addProperty("AppUserID", 0) }

    private fun response(id: String, value: String) =
        JsonArray().apply { add(JsonObject().apply { addProperty("ID", id); addProperty("Value", value) }) }
}
