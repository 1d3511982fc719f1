/*
 * Sells and checks a paid "pro" licence for the app and keeps all of its state in one private
 * SharedPreferences file, under the keys installationId, orderSecret, licence and latestTime.
 * start creates and saves a random order secret, sends it to the checkout endpoint and returns the
 * payment address the server gives back. refresh, claimCode and restore then trade that secret for
 * a signed licence, check it and store it; active() checks the stored licence again on every call.
 * backup exports the secret and licence as JSON that restore accepts on another install. Every
 * network call blocks, so on Android callers must run start, refresh, restore and claimCode off
 * the main thread.
 */
package store.tastyplay.papernotes

import android.content.Context
import android.util.Base64
import android.util.Patterns
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlin.LazyThreadSafetyMode
import org.json.JSONObject

/**
 * Every failure is thrown as IllegalArgumentException or IllegalStateException with a Russian
 * message meant for the user, so callers can show the message as it is.
 */
class ProPurchase(context: Context) {
  /**
   * Only the application context is kept, so an instance does not hold on to an Activity passed
   * in.
   */
  private val appContext = context.applicationContext
  /**
   * The lazy delegate opens the file on first use, not in the constructor.
   */
  private val prefs by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { appContext.getSharedPreferences("native-pro-purchase-v1", Context.MODE_PRIVATE) }
  // The lock is shared by all instances so only one ID is ever created and stored.
  val installationId: String by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { synchronized(installationIdLock) { prefs.getString("installationId", null) ?: UUID.randomUUID().toString().also { if (!prefs.edit().putString("installationId", it).commit()) throw IllegalStateException("Не удалось сохранить ID установки") } } }
  /**
   * True only when the base address starts with https and the embedded key text is not blank;
   * request and active both refuse to work while this is false.
   */
  val ready get() = "https://shop.example/apps-pay".startsWith("https://") && !"MIIBIjANBgkqhkiG9w0GPZPOYFYNYV1AMSYYOuJSKMMQ0CR9zp5Fhn2m7YfRV6Om/j4NqtlXH7mLme0ere3krVF8Fx1MmcDlvDMNVn72uDEYf8YKK1aqb8XXvUiFJH326sU3lR45aqAB2bQaOdhQsUW3DOrR0CrWc/ZWdqHHRKS1xnx/kTvHPhRJaleVfTssKdfbA1lWuScZwR25CxZwTpH3bLWk+RDQQCVO3aDzB3QlWphYSVYmA1Vb2/2ZObzM1e2dtYRigDrH0AX8YyLm7jnGuGdah5KoTVSKYuab3Ee/GUVJO7qRO8MVyxIgM7vsjT2gWqpAEZjR7s6r3BHjFxwb5uFYJxN/NRl2D0NTbXmEAYCPFhsqWRl9pvkvZhgKbOAOFABA".isBlank()
  /**
   * Signatures come URL-safe and unpadded, the same encoding start uses for the order secret, not
   * the standard alphabet used for the public key.
   */
  private fun decode64(value: String) = Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
  // Checks the signature and claims; with requireCurrent also the validity window against the newest time seen and this installation.
  private fun verify(licence: JSONObject, requireCurrent: Boolean): JSONObject { val p = licence.getString("payload"); val pb = p.toByteArray(Charsets.UTF_8); if (pb.size > 8192) throw IllegalArgumentException("Слишком большая лицензия"); val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode("MIIBIjANBgkqhkiG9w0GPZPOYFYNYV1AMSYYOuJSKMMQ0CR9zp5Fhn2m7YfRV6Om/j4NqtlXH7mLme0ere3krVF8Fx1MmcDlvDMNVn72uDEYf8YKK1aqb8XXvUiFJH326sU3lR45aqAB2bQaOdhQsUW3DOrR0CrWc/ZWdqHHRKS1xnx/kTvHPhRJaleVfTssKdfbA1lWuScZwR25CxZwTpH3bLWk+RDQQCVO3aDzB3QlWphYSVYmA1Vb2/2ZObzM1e2dtYRigDrH0AX8YyLm7jnGuGdah5KoTVSKYuab3Ee/GUVJO7qRO8MVyxIgM7vsjT2gWqpAEZjR7s6r3BHjFxwb5uFYJxN/NRl2D0NTbXmEAYCPFhsqWRl9pvkvZhgKbOAOFABA", Base64.DEFAULT))); val sig = Signature.getInstance("SHA256withRSA"); sig.initVerify(key); sig.update(p.toByteArray(Charsets.UTF_8)); if (!sig.verify(decode64(licence.getString("signature")))) throw IllegalArgumentException("Подпись покупки не подтверждена"); val claims = JSONObject(p); if (claims.getString("issuer") != "rustore-native-pro-v1" || claims.getString("product") != "store.tastyplay.papernotes.pro.v1" || claims.getString("app") != "store.tastyplay.papernotes") throw IllegalArgumentException("Лицензия другого приложения"); UUID.fromString(claims.getString("licenceId")); val issued = claims.getLong("issuedAt"); val until = claims.getLong("validUntil"); if (issued <= 0 || until <= issued || until - issued > 31 * 86400L) throw IllegalArgumentException("Некорректный срок подтверждения"); if (requireCurrent) { val reference = maxOf(System.currentTimeMillis() / 1000L, prefs.getLong("latestTime", 0L)); if (issued > reference + 300L || until <= reference || claims.getString("installationId") != installationId) throw IllegalArgumentException("Обновите подтверждение покупки через интернет"); prefs.edit().putLong("latestTime", reference).apply() }; return claims }
  /**
   * Any exception is turned into false, so a missing, corrupt, expired or foreign licence all mean
   * "not pro." Because each successful check saves the larger of the clock and latestTime, setting
   * the clock back does not help: with latestTime 1000 and a device clock at 900, a licence with
   * validUntil 950 is still rejected.
   */
  fun active() = ready && runCatching { prefs.getString("licence", null)?.let { verify(JSONObject(it), true); true } ?: false }.getOrDefault(false)
  /**
   * This can be true even after a failed checkout, because start commits a new secret before it
   * contacts the server.
   */
  fun hasOrder() = prefs.getString("orderSecret", null) != null
  /**
   * Redirects are not followed, so a 3xx reply counts as a non-2xx status and raises the generic
   * "unavailable" message. The response body is capped at 128 KiB, and disconnect runs in finally
   * on both success and failure.
   */
  private fun request(path: String, data: JSONObject): JSONObject { if (!ready) throw IllegalArgumentException("Оплата пока готовится к запуску"); val connection = URL("https://shop.example/apps-pay$path").openConnection() as HttpsURLConnection; connection.connectTimeout = 12_000; connection.readTimeout = 20_000; connection.instanceFollowRedirects = false; connection.requestMethod = "POST"; connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); connection.setRequestProperty("Accept", "application/json"); val body = data.toString().toByteArray(Charsets.UTF_8); connection.setFixedLengthStreamingMode(body.size); try { connection.outputStream.use { it.write(body) }; val code = connection.responseCode; if (code !in 200..299) { val message = when (code) { 409 -> "Покупка ещё не подтверждена или данные заказа отличаются. Если оплатили, не платите повторно; попробуйте подтверждение позже или напишите в поддержку."; 423 -> "В покупке уже три установки. Напишите в поддержку, чтобы отключить прежнее устройство."; 429 -> "Слишком много запросов. Попробуйте чуть позже."; else -> "Сервис оплаты временно недоступен. Код $code" }; throw IllegalArgumentException(message) }; return JSONObject(connection.inputStream.use { it.readProLimited(131_072) }.toString(Charsets.UTF_8)) } finally { connection.disconnect() } }

  /**
   * The secret is 32 random bytes, which encode to 43 unpadded base64url characters; that is the
   * length the regex checks here and in restore and claimCode. A saved secret is reused, so a
   * retry after a failed or abandoned checkout sends the same order. The server must echo the
   * secret unchanged, and the returned address must be https on the allowed payment host or one of
   * its subdomains, with no user info. Only then is the secret committed again and the address
   * handed to the caller.
   */
  fun start(email: String, purchaseConsent: Boolean, dataConsent: Boolean): String { if (!purchaseConsent || !dataConsent) throw IllegalArgumentException("Подтвердите условия покупки и отдельное согласие на обработку данных"); if (email.length > 254 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) throw IllegalArgumentException("Укажите свою почту для покупки"); val previous = prefs.getString("orderSecret", null); val secret = previous ?: ByteArray(32).also(SecureRandom()::nextBytes).let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }; if (previous == null && !prefs.edit().putString("orderSecret", secret).commit()) throw IllegalStateException("Не удалось сохранить заказ"); val body = JSONObject().put("email", email).put("installationId", installationId).put("expectedPriceRub", 199).put("source", "store.tastyplay.papernotes").put("orderSecret", secret).put("purchaseConsent", purchaseConsent).put("dataConsent", dataConsent).put("consentVersion", "2026-10-10"); val response = request("/v1/checkout", body); val confirmedOrderSecret = response.getString("orderSecret"); if (confirmedOrderSecret != secret || !Regex("[A-Za-z0-9_-]{43}").matches(confirmedOrderSecret)) throw IllegalArgumentException("Некорректное подтверждение заказа"); val checkoutUrl = URL(response.getString("checkoutUrl")); if (checkoutUrl.protocol != "https" || (checkoutUrl.host != "lava.top" && !checkoutUrl.host.endsWith(".lava.top")) || checkoutUrl.userInfo != null) throw IllegalArgumentException("Сервис вернул неизвестный адрес оплаты"); if (!prefs.edit().putString("orderSecret", confirmedOrderSecret).commit()) throw IllegalStateException("Не удалось сохранить заказ"); return checkoutUrl.toString() }
  /**
   * A "revoked" state deletes the stored licence before it throws, so active() turns false at
   * once. Any other state must carry a licence that passes the full check, including a matching
   * installation ID, before it replaces the old one.
   */
  fun refresh() { val secret = prefs.getString("orderSecret", null) ?: throw IllegalStateException("Покупка не найдена. Выберите сохранённую копию покупки."); val body = JSONObject().put("orderSecret", secret).put("installationId", installationId).put("source", "store.tastyplay.papernotes"); val response = request("/v1/entitlement", body); if (response.optString("state") == "revoked") { prefs.edit().remove("licence").commit(); throw IllegalStateException("Доступ к покупке отозван после возврата или оспаривания платежа. Напишите в поддержку, если это ошибка.") }; val licence = response.getJSONObject("licence"); verify(licence, true); if (!prefs.edit().putString("licence", licence.toString()).commit()) throw IllegalStateException("Не удалось сохранить подтверждение покупки") }

  /**
   * The strict UTF-8 decoder throws on malformed bytes instead of replacing them. The licence in
   * the backup is checked only for signature and claims, not freshness or installation, so a
   * backup from another device or an expired one is accepted. The server must still report the
   * order as active, and the fresh licence must pass the full check. The secret and licence are
   * then saved in a single commit.
   */
  fun restore(bytes: ByteArray) { if (bytes.size > 65_536) throw IllegalArgumentException("Копия покупки больше 64 КБ"); val claims = JSONObject(Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()); if (claims.getString("format") != "native-pro-purchase" || claims.getInt("version") != 1) throw IllegalArgumentException("Нужна копия покупки этого приложения"); val secret = claims.getString("orderSecret"); if (!Regex("[A-Za-z0-9_-]{43}").matches(secret)) throw IllegalArgumentException("Некорректная копия покупки"); val backupLicence = claims.getJSONObject("licence"); verify(backupLicence, false); val body = JSONObject().put("orderSecret", secret).put("installationId", installationId).put("source", "store.tastyplay.papernotes"); val response = request("/v1/entitlement", body); if (response.optString("state") != "active") throw IllegalArgumentException("Покупка не активна"); val licence = response.getJSONObject("licence"); verify(licence, true); if (!prefs.edit().putString("orderSecret", secret).putString("licence", licence.toString()).commit()) throw IllegalStateException("Не удалось восстановить покупку") }
  /**
   * Works like restore but takes the bare secret, for example one typed or pasted by the user,
   * with no backup file to check first.
   */
  fun claimCode(secret: String) { if (!Regex("[A-Za-z0-9_-]{43}").matches(secret)) throw IllegalArgumentException("Некорректный код доступа"); val response = request("/v1/entitlement", JSONObject().put("orderSecret", secret).put("installationId", installationId).put("source", "store.tastyplay.papernotes")); if (response.optString("state") != "active") throw IllegalArgumentException("Код не активен"); val licence = response.getJSONObject("licence"); verify(licence, true); if (!prefs.edit().putString("orderSecret", secret).putString("licence", licence.toString()).commit()) throw IllegalStateException("Не удалось сохранить доступ") }
  /**
   * The !! cannot fail here because active() returns true only when a licence string is stored.
   */
  fun backup(): ByteArray { if (!active()) throw IllegalArgumentException("Сначала подтвердите покупку"); val backup = JSONObject().put("format", "native-pro-purchase").put("version", 1).put("orderSecret", prefs.getString("orderSecret", null)).put("licence", JSONObject(prefs.getString("licence", null)!!)); return backup.toString().toByteArray(Charsets.UTF_8) }
  /**
   * The size is checked before each chunk is written, so with a 131072 limit, 32 full 4096-byte
   * reads fill it exactly and any further non-empty read throws.
   */
  private fun InputStream.readProLimited(limit: Int): ByteArray { val output = ByteArrayOutputStream(); val buffer = ByteArray(4096); while (true) { val count = read(buffer); if (count < 0) break; if (output.size() + count > limit) throw IllegalArgumentException("Ответ сервера слишком большой"); output.write(buffer, 0, count) }; return output.toByteArray() }
  /**
   * The SYNCHRONIZED lazy mode guards only one instance's delegate, so this lock object is what
   * stops two instances from both creating and saving an installation ID.
   */
  private companion object { private val installationIdLock = Any() }
}
