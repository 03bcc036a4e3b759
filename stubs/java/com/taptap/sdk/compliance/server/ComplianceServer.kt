// Stand-in for the anti-addiction (compliance) server, which can't be had: a loopback HTTP server with its small real rules.
package com.taptap.sdk.compliance.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The compliance server on 127.0.0.1, on a port the OS picks. Answers use the envelope
 * {"success":true,"data":...}; refusals are {"success":false,"data":{"code","msg","error","error_description"}}
 * with HTTP 400 (401 and error "invalid_token" for an unknown anti-addiction token). Every request needs
 * the header X-Client-ID; the user's requests carry X-TAP-Anti-Addiction-Token. Amounts are in fen.
 *
 * - [start] returns the base URL ("http://127.0.0.1:PORT"); [stop] stops it. The host sets the setting
 *   `tapsdk.compliance.server` itself.
 * - [registerTapAccount]: the real-name record of a TapTap account (kid) for the TapTap authorization.
 * - [putUnderReview] / [approveReview]: manual entries of that ID card answer "waiting" until approved.
 * - [issueLegacyToken]: a v1 token the upgrade endpoint accepts for that user.
 * - [minorDailySeconds] (3600), [minimumAge] (0), [heartbeatIntervalSeconds] (120), [today] (the real
 *   date unless set), [clockMillis] (the clock heartbeats are counted with), [monthTotal] (paid this month).
 */
class ComplianceServer {
    var minorDailySeconds = 3600
    var minimumAge = 0
    var heartbeatIntervalSeconds = 120
    private var fixedToday: LocalDate? = null
    var today: LocalDate
        get() = fixedToday ?: LocalDate.now()
        set(value) {
            fixedToday = value
        }
    var clockMillis: () -> Long = { System.currentTimeMillis() }

    private class Person(val name: String, val idCard: String)
    private class Refusal(val httpCode: Int, val msg: String, val error: String) : Exception(msg)

    private var server: HttpServer? = null
    private val tapAccounts = HashMap<String, Person>() // kid -> record
    private val boundNames = HashMap<String, String>() // id card -> name
    private val reviews = HashMap<String, Boolean>() // id card -> approved
    private val users = HashMap<String, Person>() // user_identifier -> verified record
    private val pending = HashMap<String, Person>() // user_identifier -> record under review
    private val tokens = HashMap<String, String>() // token -> user_identifier
    private val userTokens = HashMap<String, String>() // user_identifier -> its current token
    private val legacyTokens = HashMap<String, Pair<String, Person>>() // v1 token -> user, record
    private val played = HashMap<String, Pair<LocalDate, Int>>() // user -> day, seconds played
    private val sessions = HashMap<String, Long>() // user + session -> time of the last play/heartbeat
    private val payments = HashMap<String, Pair<YearMonth, Int>>() // user -> month, fen paid

    fun start(): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        val address = http.address.address
        val host = if (address is Inet6Address) "[${address.hostAddress}]" else address.hostAddress
        return "http://$host:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun registerTapAccount(kid: String, name: String, idCard: String) {
        tapAccounts[kid] = bind(name, idCard)
    }

    @Synchronized
    fun putUnderReview(idCard: String) {
        reviews[idCard.uppercase()] = false
    }

    @Synchronized
    fun approveReview(idCard: String) {
        reviews[idCard.uppercase()] = true
    }

    @Synchronized
    fun issueLegacyToken(userId: String, name: String, idCard: String): String {
        val token = UUID.randomUUID().toString()
        legacyTokens[token] = userId to bind(name, idCard)
        return token
    }

    @Synchronized
    fun monthTotal(userId: String): Int =
        payments[userId]?.takeIf { it.first == YearMonth.from(today) }?.second ?: 0

    /** The record of [name] and [idCard]; an invalid card, or one bound to another name, is refused. */
    private fun bind(name: String, idCard: String): Person {
        val id = idCard.uppercase()
        if (!IdCard.isValid(id, today)) throw Refusal(400, "身份证号码无效", "invalid_idcard")
        if (boundNames.getOrPut(id) { name } != name) throw Refusal(400, "姓名与身份证号不匹配", "name_mismatch")
        return Person(name, id)
    }

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            synchronized(this) { 200 to envelope(true, route(exchange)) }
        } catch (e: Refusal) {
            e.httpCode to envelope(false, buildJsonObject {
                put("code", e.httpCode)
                put("msg", e.msg)
                put("error", e.error)
                put("error_description", e.msg)
            })
        } catch (e: Exception) {
            500 to envelope(false, buildJsonObject {
                put("code", 500)
                put("msg", e.toString())
                put("error", "server_error")
                put("error_description", e.toString())
            })
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun envelope(success: Boolean, data: JsonObject) =
        buildJsonObject { put("success", success); put("data", data) }.toString()

    private fun route(exchange: HttpExchange): JsonObject {
        val headers = exchange.requestHeaders
        if (headers.getFirst("X-Client-ID").isNullOrEmpty()) throw Refusal(400, "缺少 X-Client-ID", "invalid_client")
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = try {
            if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            throw Refusal(400, "请求内容无效", "invalid_request")
        }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        fun token() = headers.getFirst("X-TAP-Anti-Addiction-Token")
        return when (exchange.requestMethod + " " + exchange.requestURI.path) {
            "GET /real-name/v1/config" -> realNameConfig()
            "POST /real-name/v1/anti-addiction-token-taptap" -> tapAuthorization(body)
            "POST /real-name/v1/manual" -> manual(body)
            "GET /real-name/v1/state" -> state(query["user_identifier"])
            "POST /real-name/v1/anti-addiction-token-upgrade" -> upgrade(body)
            "GET /anti-addiction/v1/config" -> antiConfig(user(token()))
            "POST /anti-addiction/v1/play" -> play(user(token()), body, false)
            "POST /anti-addiction/v1/heartbeat" -> play(user(token()), body, true)
            "POST /anti-addiction/v1/payment/check" -> checkPayment(user(token()), amount(body))
            "POST /anti-addiction/v1/payment/submit" -> submitPayment(user(token()), amount(body))
            else -> throw Refusal(404, "未知接口 ${exchange.requestMethod} ${exchange.requestURI.path}", "not_found")
        }
    }

    private fun JsonObject.text(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun required(body: JsonObject, key: String) =
        body.text(key).ifEmpty { throw Refusal(400, "缺少 $key", "invalid_request") }

    private fun amount(body: JsonObject): Int {
        val amount = (body["amount"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
        if (amount == null || amount < 0) throw Refusal(400, "金额无效", "invalid_request")
        return amount
    }

    /** The user the token belongs to. */
    private fun user(token: String?): String {
        val userId = token?.let { tokens[it] }
        if (userId == null || users[userId] == null) throw Refusal(401, "认证已失效，请重新实名认证", "invalid_token")
        return userId
    }

    private fun age(userId: String) = IdCard.age(users.getValue(userId).idCard, today)

    private fun verifyState(status: String, token: String = "", ageLimit: Int = 0) = buildJsonObject {
        put("status", status)
        put("anti_addiction_token", token)
        put("age_limit", ageLimit)
    }

    /** Real-named: a new token for the user; the user's earlier token no longer counts. */
    private fun pass(userId: String, person: Person): JsonObject {
        pending.remove(userId)
        users[userId] = person
        userTokens.remove(userId)?.let { tokens.remove(it) }
        val token = UUID.randomUUID().toString()
        tokens[token] = userId
        userTokens[userId] = token
        return verifyState("pass", token, IdCard.ageLimit(IdCard.age(person.idCard, today)))
    }

    /** An ID card under review (not yet approved) keeps the user waiting. */
    private fun verify(userId: String, person: Person): JsonObject {
        if (reviews[person.idCard] == false) {
            pending[userId] = person
            return verifyState("waiting")
        }
        return pass(userId, person)
    }

    private fun prompt(title: String, description: String, negative: String, positive: String) = buildJsonObject {
        put("title", title)
        put("description", description)
        put("negative_button", negative)
        put("positive_button", positive)
    }

    private fun realNameConfig() = buildJsonObject {
        put("manual_auth_enable", true)
        putJsonObject("real_name_text") {
            put("taptap_auth", prompt("实名认证", "根据国家相关规定，游戏用户需完成实名认证。可授权使用账号已有的实名信息快速认证。", "手动输入", "授权认证"))
            put("manual_auth", prompt("实名认证", "请填写真实姓名与身份证号码，信息仅用于实名认证。", "取消", "提交"))
            put("auth_waiting", prompt("认证中", "您的实名信息正在审核中，请稍后再试。", "退出游戏", "刷新"))
            put("auth_failed", prompt("认证失败", "实名认证未通过，请核对信息后重新填写。", "退出游戏", "重新填写"))
        }
    }

    private fun tapAuthorization(body: JsonObject): JsonObject {
        val userId = required(body, "user_identifier")
        val scopes = (body["scopes"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
        if ("compliance" !in scopes && "compliance_basic" !in scopes) throw Refusal(400, "授权范围不足", "invalid_scope")
        val person = tapAccounts[required(body, "kid")] ?: return verifyState("failed")
        return verify(userId, person)
    }

    private fun manual(body: JsonObject): JsonObject {
        val userId = required(body, "user_identifier")
        val name = body.text("name").trim()
        if (name.isEmpty()) throw Refusal(400, "姓名不能为空", "invalid_name")
        return verify(userId, bind(name, body.text("idcard")))
    }

    private fun state(userId: String?): JsonObject {
        if (userId.isNullOrEmpty()) throw Refusal(400, "缺少 user_identifier", "invalid_request")
        pending[userId]?.let { return verify(userId, it) }
        val person = users[userId] ?: return verifyState("failed")
        return verifyState("pass", userTokens.getValue(userId), IdCard.ageLimit(IdCard.age(person.idCard, today)))
    }

    private fun upgrade(body: JsonObject): JsonObject {
        val legacy = legacyTokens[body.text("anti_addiction_token_v1")]
        if (legacy == null || legacy.first != body.text("user_identifier")) {
            throw Refusal(400, "旧版认证信息无效，请重新实名认证", "invalid_token")
        }
        return pass(legacy.first, legacy.second)
    }

    private fun antiConfig(userId: String): JsonObject {
        val age = age(userId)
        return buildJsonObject {
            putJsonObject("real_name") {
                put("age_limit", IdCard.ageLimit(age))
                put("is_adult", age >= 18)
            }
            putJsonObject("anti_addiction") {
                put("policy_active", (age < 18).toString())
                put("policy_model", "time_range")
                put("policy_heartbeat_interval", heartbeatIntervalSeconds)
            }
            putJsonObject("content_rating_check") { put("allow", minimumAge <= age) }
            putJsonObject("local") {
                putJsonObject("time_range") {
                    put("time_start", "20:00")
                    put("time_end", "21:00")
                    putJsonObject("text") {
                        putJsonObject("allow") {
                            put("title", "健康游戏提示")
                            put("description", "未成年人仅可在周五、周六、周日和法定节假日的 20:00-21:00 进行游戏。")
                        }
                        putJsonObject("reject") {
                            put("title", "健康游戏提示")
                            put("description", "当前为非可玩时段，未成年人仅可在周五、周六、周日和法定节假日的 20:00-21:00 进行游戏。")
                        }
                    }
                    // The holidays of fixed date: New Year's Day, Labour Day, National Day.
                    val year = today.year
                    put("holidays", buildJsonArray {
                        listOf(1 to 1..1, 5 to 1..5, 10 to 1..7).forEach { (month, days) ->
                            days.forEach { add(JsonPrimitive(LocalDate.of(year, month, it).toString())) }
                        }
                    })
                }
            }
        }
    }

    /** play starts counting a session; heartbeat adds the seconds since its last call, capped at interval + 10 s. */
    private fun play(userId: String, body: JsonObject, heartbeat: Boolean): JsonObject {
        val session = userId + "\u0000" + body.text("session_id")
        val now = clockMillis()
        val last = sessions.put(session, now)
        val day = today
        var seconds = played[userId]?.takeIf { it.first == day }?.second ?: 0
        if (heartbeat && last != null) {
            seconds += ((now - last) / 1000).coerceIn(0, heartbeatIntervalSeconds + 10L).toInt()
        }
        played[userId] = day to seconds
        if (age(userId) >= 18) return playResult(86400, "", "")
        val remain = (minorDailySeconds - seconds).coerceAtLeast(0)
        return if (remain > 0) {
            playResult(remain, "", "")
        } else {
            playResult(0, "健康游戏提示", "您今日的游戏时长已用完，请合理安排游戏时间，注意休息。")
        }
    }

    private fun playResult(remain: Int, title: String, description: String) = buildJsonObject {
        put("remain_time", remain)
        put("title", title)
        put("description", description)
    }

    private fun checkPayment(userId: String, amount: Int): JsonObject {
        val age = age(userId)
        val total = monthTotal(userId)
        val refusal = when {
            age >= 18 -> null
            age < 8 -> "根据国家相关规定，未满 8 周岁的用户不能使用充值服务。"
            age < 16 && amount > 5000 -> "根据国家相关规定，8 周岁以上未满 16 周岁的用户，单次充值金额不得超过 50 元。"
            age < 16 && total + amount > 20000 -> "根据国家相关规定，8 周岁以上未满 16 周岁的用户，每月充值金额累计不得超过 200 元。"
            age in 16..17 && amount > 10000 -> "根据国家相关规定，16 周岁以上未满 18 周岁的用户，单次充值金额不得超过 100 元。"
            age in 16..17 && total + amount > 40000 -> "根据国家相关规定，16 周岁以上未满 18 周岁的用户，每月充值金额累计不得超过 400 元。"
            else -> null
        }
        return buildJsonObject {
            put("allow", refusal == null)
            put("title", if (refusal == null) "" else "充值限制")
            put("description", refusal.orEmpty())
        }
    }

    private fun submitPayment(userId: String, amount: Int): JsonObject {
        payments[userId] = YearMonth.from(today) to monthTotal(userId) + amount
        return JsonObject(emptyMap())
    }
}
