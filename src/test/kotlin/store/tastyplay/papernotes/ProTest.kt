/*
 * Checks that the PRO gate on a collection export cannot be passed without a confirmed purchase.
 * Setup starts BillingStandIn's local HTTPS server, whose entitlement endpoint always answers
 * pending, saves four notes, launches MainActivity through ActivityScenario and reaches the PRO
 * prompt on the collection screen. Each test then takes one path through the purchase dialog.
 * After each test, proActive must still be false and no request to create a document may have been
 * started. idleUntil pumps the main looper where replies come back from background work.
 */
package store.tastyplay.papernotes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The PRO gate of a collection of four notes, against the billing stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1000dp")
class ProTest {
    /**
     * The rule starts no activity, because the notes have to be saved before ActivityScenario
     * launches MainActivity in setup.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var activity: MainActivity
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * The message every payment or code check ends with while the server answers pending.
     */
    private val notConfirmed = "Покупка ещё не подтверждена или данные заказа отличаются"

    /**
     * substring = true also matches a message that contains the text inside a longer string.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Only toggles inside a dialog count, so the selection checkboxes on the screen behind do not
     * shift the indices.
     */
    private fun consents() = rule.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))

    @Before fun fourNotesBehindTheGate() {
        BillingStandIn.start()
        // Saved before launch, so the activity loads these four notes at start.
        NotesStore(appContext).save(Workspace(1, emptyList(), List(4) { Note(title = "Заметка ${it + 1}") }))
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.waitUntil(10_000) { shown("Список") }
        click("Подборка")
        rule.onAllNodes(isToggleable())[1].performClick()
        click("Сохранить PDF · PRO")
        // The export is refused with the PRO prompt for a collection of more than three notes.
        rule.waitUntil { shown("Нужен PRO: Подборка из более чем трёх заметок") }
    }

    @After fun nothingExported() {
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(proActive(appContext))
        // takeIf ignores a started request of any other action; only a create-document request
        // would mean an export.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult()?.intent?.takeIf { it.action == Intent.ACTION_CREATE_DOCUMENT })
        scenario.close()
    }

    @Test fun purchaseNeedsConsentsAndAnEmail() {
        click("Оплатить 199 ₽")
        // Paying with no consents ticked is refused first with the consent message.
        idleUntil { shown("Подтвердите условия покупки и отдельное согласие на обработку данных") }
        consents()[0].performClick()
        consents()[1].performClick()
        rule.onNodeWithText("Почта для покупки").performTextInput("не почта")
        click("Оплатить 199 ₽")
        // With both consents ticked, an address without a valid form is refused next.
        idleUntil { shown("Укажите свою почту для покупки") }
    }

    @Test fun payingOpensCheckoutAndChecksStayUnconfirmed() {
        consents()[0].performClick()
        consents()[1].performClick()
        rule.onNodeWithText("Почта для покупки").performTextInput("reader@mail.example")
        click("Оплатить 199 ₽")
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val checkout = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        // Paying opens the checkout page in a browser over HTTPS on the checkout host.
        assertEquals("https" to "lava.top", checkout.data!!.scheme to checkout.data!!.host)
        // The page address ends with an orderId that the server stored, so the checkout came from
        // a real order request.
        assertTrue(BillingStandIn.orders.values.any { checkout.data.toString().endsWith(it.getString("orderId")) })

        click("Проверить оплату")
        idleUntil { shown(notConfirmed) }
        // The 43 characters match the length the server accepts for an order secret, yet the code
        // is still not confirmed.
        rule.onNodeWithText("Код доступа").performTextInput("A".repeat(43))
        click("Ввести код")
        // Waits until the check is finished, not just until the earlier message is still on
        // screen.
        idleUntil { !ProUi.working && shown(notConfirmed) }
    }

    @Test fun forgedPurchaseCopyIsRefused() {
        // A purchase copy in the expected format whose licence signature does not verify.
        val forged = """{"format":"native-pro-purchase","version":1,"orderSecret":"${"B".repeat(43)}",""" +
            """"licence":{"payload":"{\"issuer\":\"rustore-native-pro-v1\"}","signature":"AAAA"}}"""
        val file = File(appContext.cacheDir, "purchase.json").apply { writeText(forged) }
        click("Восстановить из копии покупки")
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        // Hands the file back as if it had been picked in the system file picker.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The refusal shows as a message, and the @After check confirms PRO stayed off.
        idleUntil { !ProUi.working && ProUi.message != null }
        assertTrue(shown(ProUi.message!!))
    }
}
