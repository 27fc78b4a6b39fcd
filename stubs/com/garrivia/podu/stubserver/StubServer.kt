// Replacement for the app's REST server, which can't be had here: a small HTTP server on the loopback address
// that answers the endpoints of the app's Retrofit interfaces (data/remote/) from its own state and from the
// catalogue in catalogue.json next to this file, and serves generated media (WAV tone, PNG) for the URLs it hands out.
package com.garrivia.podu.stubserver

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin

/**
 * Start with [start]; it returns the base URL ("http://<loopback>:<port>/api/") to put in the
 * "podu.api.base_url" system property. The catalogue is read from [DATA_FILE], relative to the project root.
 */
object StubServer {
    /** Live sessions (tokens) one user may hold; a further login answers error 110. */
    const val MAX_SESSIONS = 3
    private const val DATA_FILE = "stubs/com/garrivia/podu/stubserver/catalogue.json"

    private class User(
        val id: Int, val username: String, var email: String, var password: String, val fbId: String?,
        val dob: String?, val gender: String?, val deviceType: String?, val deviceVersion: String?,
        var phone: String?, var emailActivated: Int, val createdAt: String
    ) {
        var avatarId: Int? = null
        var notificationsGeneral = true
        var notificationsSubscribed = true
        var fcmToken: String? = null
        var pendingOperator: String? = null
        val tokens = mutableListOf<String>()
        val favorites = linkedSetOf<Int>()
        val subscriptions = linkedSetOf<Int>()
    }

    private class Reply(val status: Int, val type: String, val body: ByteArray)

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val random = SecureRandom()
    private var apiUrl: String? = null
    private lateinit var data: Map<String, Any?>
    /**
     * Accounts, sessions, favourites, subscriptions and the listen and ad counters are held only
     * in this process's memory, so every run starts with no users, and all of it is lost when the
     * process ends, whereas a real account server keeps accounts between runs.
     */
    private val users = mutableListOf<User>()
    private val listens = mutableMapOf<Int, Int>()
    private val adListens = mutableMapOf<String, Int>()
    private val adActions = mutableMapOf<String, Int>()
    private var origin = ""

    @Synchronized
    fun start(): String {
        apiUrl?.let { return it }
        @Suppress("UNCHECKED_CAST")
        data = norm(json.fromJson(File(DATA_FILE).readText())) as Map<String, Any?>
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
        server.createContext("/") { handle(it) }
        // Started from a daemon thread, so the server's own dispatcher thread is a daemon too.
        thread(isDaemon = true) { server.start() }.join()
        return "http://${server.address.address.hostAddress}:${server.address.port}/api/".also { apiUrl = it }
    }

    // ---- plumbing ----

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.path
            when {
                path.startsWith("/api/") -> api(ex, path.removePrefix("/api/"))
                path.startsWith("/media/") -> media(path.removePrefix("/media/"))
                else -> null
            } ?: fail(404, 404, "not found")
        } catch (e: Exception) {
            fail(500, 500, e.toString())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.responseHeaders.add("Cache-Control", "no-store")
        ex.sendResponseHeaders(reply.status, if (ex.requestMethod == "HEAD") -1 else reply.body.size.toLong())
        ex.responseBody.use { if (ex.requestMethod != "HEAD") it.write(reply.body) }
    }

    private fun api(ex: HttpExchange, path: String): Reply? {
        val method = ex.requestMethod
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val form = ex.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true
        val q = parse(ex.requestURI.rawQuery) + (if (form) parse(body) else emptyMap())
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        synchronized(this) {
            origin = "http://${ex.requestHeaders.getFirst("Host") ?: ex.localAddress.let { "${it.address.hostAddress}:${it.port}" }}/"
            val user = users.firstOrNull { token.isNotEmpty() && token in it.tokens }
            val secure = path in listOf("avatars", "profile", "user/email_verification", "user/home", "favorites", "favorite",
                "favoritesandsubscriptions", "subscriptions", "subscribe", "user/updatetoken") ||
                path.startsWith("subscription/") || path.startsWith("promoCode/")
            if (secure && user == null) return fail(401, 401, "unauthenticated")
            val p = path.split("/")
            fun id(i: Int) = p[i].toIntOrNull()
            return when ("$method ${p.size}") {
                "POST 1" -> when (path) {
                    "login" -> login(q)
                    "register" -> register(q, null)
                    "forget-password" -> forgetPassword(q)
                    "favorite" -> toggleFavorite(user!!, q)
                    "subscribe" -> toggleSubscription(user!!, q)
                    else -> null
                }
                "POST 2" -> when (path) {
                    "login/facebook" -> loginFacebook(q)
                    "register/facebook" -> register(q, q["userId"].orEmpty())
                    "auth/invalidate_tokens" -> invalidateTokens(q)
                    "user/home" -> ok("bannersV2" to banners(), "list" to homeSections(user))
                    "addlisten/podcast" -> addListen(q)
                    "addlisten/advertisement" -> countAd(adListens, q)
                    "addaction/advertisement" -> countAd(adActions, q)
                    "promoCode/verify" -> verifyPromo(q)
                    else -> null
                }
                "POST 3" -> when (path) {
                    "subscription/tpay/subscribe" -> tpaySubscribe(user!!, q)
                    "subscription/tpay/verify" -> tpayVerify(user!!, q)
                    "subscription/tpay/resend" -> if (user!!.pendingOperator != null) base(0, "PIN requested") else base(114, "no PIN pending")
                    "subscription/tpay/cancel", "subscription/paytabs/cancel" -> base(109, "no active subscription")
                    "subscription/google/subscribe" -> googleSubscribe(body)
                    "subscription/gift/card" -> base(if (q["card"].isNullOrEmpty() || q["pin_code"].isNullOrEmpty()) 101 else 111, "no such gift card")
                    else -> null
                }
                "POST 4" -> if (path == "subscription/promo/code/subscribe")
                    reply(400, mapOf("error" to 108, "messages" to mapOf("message" to "promo code is not valid"))) else null
                "PUT 1" -> if (path == "profile") updateProfile(user!!, q) else null
                "PUT 2" -> if (path == "user/updatetoken") updateFcmToken(user!!, q) else null
                "GET 1" -> when (path) {
                    "avatars" -> ok("avatars" to data.list("avatars").map(::avatarJson))
                    "profile" -> auth(user!!, token, 0)
                    "shows" -> ok("categories" to data.list("categories").map { c ->
                        c.pick("id", "created_at", "updated_at", "title", "title_ar", "creator_id") +
                            ("shows" to c.ints("shows").map { showJson(show(it)!!) })
                    })
                    "home" -> ok("bannersV2" to banners(), "list" to homeSections(null))
                    "app-config" -> appConfig()
                    "favorites" -> ok("podcasts" to user!!.favorites.map { episodeJson(episode(it)!!) })
                    "favoritesandsubscriptions" -> ok("favoritePodcastsIds" to user!!.favorites.toList(),
                        "subscribedShowsIds" to user.subscriptions.toList())
                    "subscriptions" -> ok("shows" to user!!.subscriptions.map { showJson(show(it)!!) })
                    else -> null
                }
                "GET 2" -> when (path) {
                    "user/email_verification" -> if (user!!.emailActivated == 1) base(0, "e-mail verified") else base(110, "e-mail not verified")
                    "search/suggestions" -> ok("shows" to shows().sortedWith(compareByDescending<Map<String, Any?>> { s ->
                        episodes().filter { it.int("show_id") == s.int("id") }.sumOf { listens[it.int("id")] ?: 0 }
                    }.thenByDescending { subscribers(it.int("id")) }).map { showJson(it) })
                    "search/podcasts" -> ok("podcasts" to page(episodes().filter { matches(it, q["q"]) }
                        .sortedByDescending { it.str("publish_date") }.map(::episodeJson), q, false))
                    "search/shows" -> ok("shows" to page(shows().filter { matches(it, q["q"]) }.map { showJson(it) }, q, false))
                    "subscription/info" -> ok("body" to subscriptionDetails(user!!))
                    else -> null
                }
                "GET 3" -> when {
                    p[0] == "show" && p[2] == "seasons" -> showDetails(id(1), q["slug"])
                    p[0] == "show" && p[2] == "free-episode" -> freeEpisode(id(1))
                    p[0] == "podcast" && p[2] == "details" ->
                        id(1)?.let(::episode)?.let { ok("podcast" to episodeJson(it)) } ?: fail(404, 104, "podcast not found")
                    else -> null
                }
                "GET 5" -> if (p[0] == "show" && p[2] == "seasons" && p[4] == "episodes") episodes(id(1), id(3), q) else null
                else -> null
            }
        }
    }

    private fun reply(status: Int, body: Any) =
        Reply(status, "application/json; charset=utf-8", json.toJson(body).toByteArray(Charsets.UTF_8))

    private fun ok(vararg fields: Pair<String, Any?>) = reply(200, mapOf("error" to 0, *fields))
    private fun base(error: Int, message: String) = reply(200, mapOf("error" to error, "message" to message))
    private fun fail(status: Int, error: Int, message: String) = reply(status, mapOf("error" to error, "message" to message))

    private fun parse(s: String?): Map<String, String> = s.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split("=", limit = 2) + "").take(2).map { part -> URLDecoder.decode(part, "UTF-8") }
        k to v
    }

    /** Moshi reads every number as a Double; the catalogue holds whole numbers only. */
    private fun norm(v: Any?): Any? = when (v) {
        is Map<*, *> -> v.entries.associate { it.key as String to norm(it.value) }
        is List<*> -> v.map(::norm)
        is Double -> v.toInt()
        else -> v
    }

    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.list(key: String) = this[key] as List<Map<String, Any?>>
    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.ints(key: String) = this[key] as List<Int>
    private fun Map<String, Any?>.int(key: String) = this[key] as Int
    private fun Map<String, Any?>.str(key: String) = this[key] as String?
    private fun Map<String, Any?>.pick(vararg keys: String) = keys.associateWith { this[it] }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date())
    private fun image(name: String) = "${origin}media/image/$name.png"

    // ---- accounts ----

    private fun profile(u: User) = mapOf(
        "id" to u.id, "username" to u.username, "email" to u.email, "email_activated" to u.emailActivated,
        "phone_number" to u.phone, "avatar_obj" to data.list("avatars").firstOrNull { it["id"] == u.avatarId }?.let(::avatarJson),
        "gender" to u.gender, "date_of_birth" to u.dob, "device_type" to u.deviceType, "device_version" to u.deviceVersion,
        "flags" to mapOf("notifications" to mapOf("subscribed" to u.notificationsSubscribed, "general" to u.notificationsGeneral)),
        "subscriptionDetails" to subscriptionDetails(u)
    )

    /** Nobody can pay here (no billing service answers), so every user is on the free plan. */
    private fun subscriptionDetails(u: User) = mapOf(
        "id" to u.id, "created_at" to u.createdAt, "updated_at" to u.createdAt, "user_id" to u.id,
        "subscription_type" to "", "status" to "free", "billingDate" to ""
    )

    private fun auth(u: User, token: String, error: Int) =
        reply(200, mapOf("error" to error, "profile" to profile(u), "token" to token))

    private fun session(u: User): Reply {
        if (u.tokens.size >= MAX_SESSIONS) return auth(u, "", 110)
        val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        u.tokens += token
        return auth(u, token, 0)
    }

    private fun login(q: Map<String, String>): Reply {
        val email = q["email"].orEmpty().trim()
        val u = users.firstOrNull { it.email.isNotEmpty() && it.email.equals(email, true) && it.password.isNotEmpty() && it.password == q["password"] }
            ?: return fail(401, 401, "e-mail or password is wrong")
        return session(u)
    }

    private fun loginFacebook(q: Map<String, String>): Reply {
        val u = users.firstOrNull { it.fbId != null && it.fbId == q["userId"] } ?: return fail(401, 401, "no account for this Facebook user")
        return session(u)
    }

    /** [fbId] is null for the e-mail sign-up; Facebook sign-ups are trusted (Facebook can't be asked here). */
    private fun register(q: Map<String, String>, fbId: String?): Reply {
        val email = q["email"].orEmpty().trim()
        val password = q["password"].orEmpty()
        val u = User(users.size + 1, q["username"].orEmpty().trim(), email, password, fbId, q["dob"], q["gender"], q["device_type"],
            q["device_version"], q["phone_number"], if (fbId != null && email.isNotEmpty()) 1 else 0, now())
        val error = when {
            u.username.isEmpty() || (fbId == null && (email.isEmpty() || password.isEmpty())) || fbId?.isEmpty() == true -> 101
            email.isNotEmpty() && users.any { it.email.equals(email, true) } -> 102
            fbId != null && users.any { it.fbId == fbId } -> 102
            else -> 0
        }
        if (error != 0) return auth(u, "", error)
        users += u
        return session(u)
    }

    /**
     * Only reports whether some account has this e-mail. No mail is sent and the password is left
     * as it is, so a user can't actually reset a password through this stub.
     */
    private fun forgetPassword(q: Map<String, String>): Reply {
        val email = q["email"].orEmpty().trim()
        return if (users.any { it.email.isNotEmpty() && it.email.equals(email, true) }) base(0, "password reset requested")
        else base(105, "e-mail not found")
    }

    /** Drops every session of the user and opens a new one; Facebook users send their Facebook id as password. */
    private fun invalidateTokens(q: Map<String, String>): Reply {
        val email = q["email"].orEmpty().trim()
        val password = q["password"].orEmpty()
        val u = users.firstOrNull {
            if (email.isEmpty()) it.fbId == password
            else it.email.equals(email, true) && ((it.password.isNotEmpty() && it.password == password) || it.fbId == password)
        } ?: return fail(401, 401, "e-mail or password is wrong")
        u.tokens.clear()
        return session(u)
    }

    private fun updateProfile(u: User, q: Map<String, String>): Reply {
        val value = q["newValue"].orEmpty().trim()
        if (value.isEmpty()) return base(101, "missing newValue")
        when (q["type"]) {
            "email" -> {
                if (users.any { it !== u && it.email.equals(value, true) }) return base(102, "e-mail exists")
                u.email = value
                u.emailActivated = 0
            }
            "password" -> u.password = q["newValue"].orEmpty()
            "phone" -> u.phone = value
            "avatar" -> u.avatarId = data.list("avatars").firstOrNull { it["id"] == value.toIntOrNull() }?.int("id")
                ?: return base(101, "unknown avatar")
            "notifications_general" -> u.notificationsGeneral = value.toBoolean()
            "notifications_subscribed" -> u.notificationsSubscribed = value.toBoolean()
            else -> return base(101, "unknown type")
        }
        return base(0, "updated")
    }

    private fun updateFcmToken(u: User, q: Map<String, String>): Reply {
        if (q["token"].isNullOrEmpty()) return base(101, "missing token")
        // The token is only stored. Nothing in this server sends Firebase Cloud Messaging pushes
        // with it, so the app gets no notifications from here.
        u.fcmToken = q["token"]
        return base(0, "token updated")
    }

    private fun avatarJson(a: Map<String, Any?>) =
        a.pick("id", "name", "created_at", "updated_at") + ("avatar_url" to image("avatar-${a["id"]}"))

    // ---- catalogue ----

    private fun shows() = data.list("shows")
    private fun episodes() = data.list("episodes")
    private fun show(id: Int) = shows().firstOrNull { it["id"] == id }
    private fun episode(id: Int) = episodes().firstOrNull { it["id"] == id }
    private fun subscribers(showId: Int) = users.count { showId in it.subscriptions }

    private fun showJson(s: Map<String, Any?>, withSeasons: Boolean = false): Map<String, Any?> {
        val id = s.int("id")
        return s.pick("id", "created_at", "updated_at", "title", "description", "hyperlink", "keywords", "slug", "podu_plus", "explore_podcast") + mapOf(
            "subscribers" to subscribers(id), "profile_pic_extension" to "png", "cover_pic_extension" to "png",
            "featured_mobile_img_url" to image("show-$id-featured"), "profile_img_url" to image("show-$id-profile"),
            "cover_mobile_img_url" to image("show-$id-cover"),
            "explore_podcast_url" to s["explore_podcast"]?.let { "${origin}media/audio/explore-$id.wav" },
            "seasons" to if (withSeasons) s.list("seasons").map { it.pick("id", "created_at", "updated_at", "title", "title_ar", "position") } else null
        )
    }

    private fun episodeJson(e: Map<String, Any?>): Map<String, Any?> {
        val id = e.int("id")
        val show = show(e.int("show_id"))!!
        return e.pick("id", "publish_date", "position", "title", "description", "blog_content", "audio_duration", "keywords", "hyperlink", "free") + mapOf(
            "podcast_url" to "${origin}media/audio/podcast-$id.wav", "podcast_extension" to "wav",
            "profile_pic_extension" to "png", "profile_img_url" to image("podcast-$id"),
            "season" to show.list("seasons").firstOrNull { it["id"] == e["season_id"] }?.get("title"),
            "show" to showJson(show), "active" to 1, "listens" to (listens[id] ?: 0),
            "advertisement" to data.list("advertisements").firstOrNull { it["id"] == e["advertisement_id"] }?.let { a ->
                a.pick("id", "created_at", "updated_at", "title", "description", "target_url", "action_title", "action_title_ar",
                    "audio_duration", "creator_id", "skippable") + mapOf(
                    "cover_pic_extension" to "png", "img_url" to image("ad-${a["id"]}"),
                    "adv_url" to "${origin}media/audio/ad-${a["id"]}.wav", "adv_extension" to "wav")
            }
        )
    }

    private fun matches(m: Map<String, Any?>, query: String?) =
        listOf("title", "description", "keywords").any { m.str(it).orEmpty().contains(query.orEmpty().trim(), ignoreCase = true) }

    /** Laravel-style page: [emptyToNull] makes "to" null on an empty page (episodes); search wants a number. */
    private fun page(items: List<Any>, q: Map<String, String>, emptyToNull: Boolean): Map<String, Any?> {
        val size = q["pageSize"]?.toIntOrNull()?.coerceAtLeast(1) ?: 10
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val from = (page - 1) * size
        val data = items.drop(from).take(size)
        return mapOf("current_page" to page, "last_page" to maxOf(1, (items.size + size - 1) / size), "total" to items.size,
            "to" to if (data.isEmpty() && emptyToNull) null else from + data.size, "data" to data)
    }

    private fun showDetails(id: Int?, slug: String?): Reply {
        val s = (if (id == -1) shows().firstOrNull { it["slug"] == slug } else id?.let(::show)) ?: return fail(404, 104, "show not found")
        return ok("show" to showJson(s, withSeasons = true))
    }

    private fun freeEpisode(id: Int?): Reply {
        val e = episodes().filter { it["show_id"] == id && it["free"] == 0 }.minByOrNull { it.str("publish_date")!! }
            ?: return fail(404, 104, "no free episode")
        return ok("podcast" to episodeJson(e))
    }

    private fun episodes(showId: Int?, seasonId: Int?, q: Map<String, String>): Reply {
        if (showId?.let(::show) == null) return fail(404, 104, "show not found")
        val list = episodes().filter { it["show_id"] == showId && it["season_id"] == seasonId }.sortedBy { it.str("publish_date") }
        return ok("episodes" to page((if (q["orderDesc"] == "1") list.reversed() else list).map(::episodeJson), q, true))
    }

    private fun banners() = data.list("banners").map { it.pick("id", "show_id", "position") + ("show" to showJson(show(it.int("show_id"))!!)) }

    private fun homeSections(user: User?) = data.list("home_sections").mapNotNull { section ->
        val newest = episodes().sortedByDescending { it.str("publish_date") }
        val (key, items) = when (section["content"]) {
            "subscriptions" -> "podcasts" to (user?.let { u -> newest.filter { it["show_id"] in u.subscriptions }.take(10) }
                ?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null).map(::episodeJson)
            "recent" -> "podcasts" to newest.take(10).map(::episodeJson)
            "most_listened" -> "podcasts" to newest.sortedByDescending { listens[it.int("id")] ?: 0 }.take(10).map(::episodeJson)
            "explore" -> "shows" to shows().filter { it["explore_podcast"] != null }.map { showJson(it) }
            "most_subscribed" -> "shows" to shows().sortedByDescending { subscribers(it.int("id")) }.take(10).map { showJson(it) }
            else -> "" to null
        }
        section.pick("type", "title", "titleAr", "order", "items") + (if (items != null) mapOf(key to items) else emptyMap())
    }

    private fun appConfig(): Reply {
        @Suppress("UNCHECKED_CAST")
        val c = data["app_config"] as Map<String, Any?>
        return ok("app_update" to mapOf("android" to c.pick("version_code", "is_force", "is_active")),
            "configs" to c.pick("ads_number", "ads"))
    }

    // ---- per-user state and counters ----

    private fun toggleFavorite(u: User, q: Map<String, String>): Reply {
        val id = q["podcastId"]?.toIntOrNull() ?: return reply(200, mapOf("error" to 101, "isFavorite" to false))
        if (episode(id) == null) return reply(200, mapOf("error" to 104, "isFavorite" to false))
        if (!u.favorites.remove(id)) u.favorites += id
        return ok("isFavorite" to (id in u.favorites))
    }

    private fun toggleSubscription(u: User, q: Map<String, String>): Reply {
        val id = q["showId"]?.toIntOrNull()
        if (id?.let(::show) == null) return reply(200, mapOf("error" to if (id == null) 101 else 104, "isSubscribed" to false, "numberOfSubscribers" to 0))
        if (!u.subscriptions.remove(id)) u.subscriptions += id
        return ok("isSubscribed" to (id in u.subscriptions), "numberOfSubscribers" to subscribers(id))
    }

    private fun addListen(q: Map<String, String>): Reply {
        val id = q["podcastId"]?.toIntOrNull() ?: return base(101, "missing podcastId")
        if (episode(id) == null) return base(104, "podcast not found")
        listens[id] = (listens[id] ?: 0) + 1
        return base(0, "counted")
    }

    private fun countAd(counter: MutableMap<String, Int>, q: Map<String, String>): Reply {
        val id = q["advertisementId"]
        if (id.isNullOrEmpty() || q["podcastId"].isNullOrEmpty()) return base(101, "missing parameter")
        counter[id] = (counter[id] ?: 0) + 1
        return base(0, "counted")
    }

    // ---- Plus: no billing, operator billing, gift card or promo service can be had, so nothing is ever granted ----

    private val operatorPrefixes = mapOf("60201" to "012", "60202" to "010", "60203" to "011", "60204" to "015")

    /** Accepts a request whose profile phone belongs to the operator; no SMS can be sent, so no PIN is ever valid. */
    private fun tpaySubscribe(u: User, q: Map<String, String>): Reply {
        val prefix = operatorPrefixes[q["operator"]] ?: return base(101, "unknown operator")
        if (u.phone?.startsWith(prefix) != true) return base(117, "phone does not belong to the operator")
        u.pendingOperator = q["operator"]
        return base(0, "PIN requested")
    }

    private fun tpayVerify(u: User, q: Map<String, String>): Reply = when {
        q["code"].isNullOrEmpty() -> base(101, "missing code")
        u.pendingOperator == null || u.pendingOperator != q["operator"] -> base(114, "no PIN pending")
        else -> base(111, "invalid PIN")
    }

    /** The purchase can't be checked with Google Play here, so it is not recorded. */
    private fun googleSubscribe(body: String): Reply {
        val purchase = runCatching { json.fromJson(body) as Map<*, *> }.getOrNull()
        if (purchase?.get("productId") == null || purchase["purchaseToken"] == null) return base(101, "missing parameter")
        return base(106, "purchase can't be verified")
    }

    private fun verifyPromo(q: Map<String, String>): Reply {
        val missing = q["promoCode"].isNullOrEmpty()
        return reply(200, mapOf("check" to false, "error" to if (missing) 101 else 108,
            "messages" to listOf(if (missing) "missing promo code" else "promo code is not valid")))
    }

    // ---- media ----

    private fun media(name: String): Reply? {
        Regex("image/([\\w-]+)\\.png").matchEntire(name)?.let { return Reply(200, "image/png", png(it.groupValues[1].hashCode())) }
        val (kind, id) = Regex("audio/(podcast|ad|explore)-(\\d+)\\.wav").matchEntire(name)?.destructured ?: return null
        val seconds = when (kind) {
            "podcast" -> episode(id.toInt())?.str("audio_duration")?.split(":")?.fold(0) { acc, part -> acc * 60 + part.toInt() }
            "ad" -> data.list("advertisements").firstOrNull { it["id"] == id.toInt() }?.str("audio_duration")?.toInt()
            else -> show(id.toInt())?.get("explore_duration") as Int?
        } ?: return null
        return Reply(200, "audio/wav", wav(seconds, 220 + id.toInt() % 8 * 55))
    }

    /** 8 kHz 8-bit mono PCM WAV: a sine tone of [hz] for [seconds]. */
    private fun wav(seconds: Int, hz: Int): ByteArray {
        val rate = 8000
        val n = rate * seconds
        val out = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + n).put("WAVE".toByteArray())
        out.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
        out.put("data".toByteArray()).putInt(n)
        for (i in 0 until n) out.put((128 + 60 * sin(2 * PI * hz * i / rate)).toInt().toByte())
        return out.array()
    }

    /** A 64×64 PNG of one colour taken from [seed]. */
    private fun png(seed: Int): ByteArray {
        val size = 64
        val rgb = byteArrayOf((64 + (seed and 0x7f)).toByte(), (64 + (seed shr 8 and 0x7f)).toByte(), (64 + (seed shr 16 and 0x7f)).toByte())
        val raw = ByteArrayOutputStream()
        repeat(size) { raw.write(0); repeat(size) { raw.write(rgb) } }
        val pixels = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(raw.toByteArray()) } }.toByteArray()
        val out = ByteArrayOutputStream()
        fun chunk(type: String, body: ByteArray) {
            val typed = type.toByteArray() + body
            out.write(ByteBuffer.allocate(4).putInt(body.size).array())
            out.write(typed)
            out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(typed) }.value.toInt()).array())
        }
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(byteArrayOf(8, 2, 0, 0, 0)).array())
        chunk("IDAT", pixels)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
