/*
 * Robolectric tests that feed fake payment notifications to WalletNotificationListenerService and
 * check the whole chain. They cover parsing and rounding of amounts, the duplicate check, the
 * Classify Expense notification with its actions, and the stored expense record. They also cover
 * how the action receiver and MainActivity change the category afterwards. Work that runs on other
 * threads is awaited by polling, so every check of asynchronous results goes through await.
 */
package com.example.budgetapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.ViewGroup
import android.widget.EditText
import com.example.budgetapp.WalletNotificationListenerService.ParsedExpense
import com.example.budgetapp.data.BudgetRepository
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BudgetAppTest {

    private val context = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(WalletNotificationListenerService::class.java).create().get()
    private val repository = BudgetRepository()
    /**
     * The shadow records every notification the app posts, so tests can read them back.
     */
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val wallet = "com.google.android.apps.walletnfcrel"

    private fun notification(title: String?, text: String) =
        Notification.Builder(context, "test").setContentTitle(title).setContentText(text).build()

    /**
     * Builds a notification record with id 1 and no tag. postTime defaults to now, and tests that
     * care about the stored date pass their own.
     */
    private fun sbn(packageName: String, title: String?, text: String, postTime: Long = System.currentTimeMillis()) =
        StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification(title, text), Process.myUserHandle(), null, postTime)

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds). Each round it idles the main looper
     * so posted UI work runs, and it returns the first non-null value. Callers use takeIf to turn
     * "not the expected value yet" into null so the wait continues.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /**
     * Finds an action by its button label; if no action has that label, first throws.
     */
    private fun Notification.action(label: String) = actions.first { it.title == label }.actionIntent

    /**
     * Every action intent carries EXPENSE_ID, so reading it from the Joint action is enough to
     * find the stored record.
     */
    private fun Notification.expenseId() = shadowOf(action("Joint")).savedIntent.getStringExtra("EXPENSE_ID")!!

    private fun categoryOf(id: String) = runBlocking { repository.getExpenseCategory(id) }

    /**
     * The activity's LinearLayout is the only child of android.R.id.content, and the index follows
     * MainActivity's addView order.
     */
    private fun MainActivity.view(index: Int) =
        (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(index)

    private fun postWalletPayment(title: String, text: String, postTime: Long = System.currentTimeMillis()): Notification {
        service.onNotificationPosted(sbn(wallet, title, text, postTime))
        // singleOrNull keeps waiting while no notification is posted, and also while more than one
        // is showing.
        return await { notifications.allNotifications.singleOrNull() }
    }

    @Test
    fun walletPaymentIsRecordedAndClassificationAsked() {
        // Milliseconds are cleared so this Date compares exactly with the stored one.
        val noon = Calendar.getInstance().apply { set(2026, Calendar.MARCH, 5, 12, 0, 0); set(Calendar.MILLISECOND, 0) }.time
        // 13,500,000 ms is 3 h 45 min, so the post time is 08:15 that day. The assertion below
        // still expects noon of that day as dateTimestamp, not the post time.
        val classify = postWalletPayment("Coffee Shop", "\$4.50", noon.time - 13_500_000)

        assertEquals("Classify Expense", classify.extras.getString(Notification.EXTRA_TITLE))
        // "$4.50" is rounded up to 5.0 and shown as "$5.0".
        assertEquals("\$5.0 at Coffee Shop", classify.extras.getString(Notification.EXTRA_TEXT))
        // With Robolectric's default build model the first action is Chris; processRules shows
        // that model "Pixel 9" yields Nadia instead.
        assertEquals(listOf("Chris", "Joint", "Groceries", "Other"), classify.actions.map { it.title })
        // Compares the raw map held by the Firestore stub, so field names, value types and the
        // Unassigned placeholder must all match exactly.
        assertEquals(
            mapOf("category" to "Unassigned Chris", "amount" to 5.0, "title" to "Coffee Shop", "dateTimestamp" to noon),
            FirebaseFirestore.getInstance().collection("expenses").documents[classify.expenseId()]
        )
    }

    @Test
    fun classifyActionSetsCategoryAndRemovesNotification() {
        val classify = postWalletPayment("Book Store", "Paid 31.20")
        // Firing Joint should reach the code that updates the category. Once the category reads
        // Joint, the notification must already be cancelled.
        classify.action("Joint").send()
        await { categoryOf(classify.expenseId()).takeIf { it == "Joint" } }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun otherOpensMainActivityToTypeCategory() {
        val classify = postWalletPayment("Gas Station", "Paid 40.10")
        // The Other action's saved intent becomes the launch intent, so the activity starts in
        // edit mode for this expense.
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(classify.action("Other")).savedIntent).setup().get()
        val categoryField = activity.view(1) as EditText
        // Waits for the IO load to post the stored placeholder category into the field.
        await { categoryField.text.toString().takeIf { it == "Unassigned Chris" } }
        categoryField.setText("Fuel")
        // Index 2 is the Save button.
        activity.view(2).performClick()
        await { categoryOf(classify.expenseId()).takeIf { it == "Fuel" } }
    }

    @Test
    fun syncFromMainActivityRecordsActiveNotifications() {
        // An active notification from another payment app with id 7; "Rs 55.25" is expected to be
        // rounded up to 56.0.
        shadowOf(service).addActiveNotification("com.google.android.apps.nbu.paisa.user", 7, notification("Market", "Rs 55.25"))
        Robolectric.buildActivity(MainActivity::class.java).setup().get().view(0).performClick()
        assertEquals("Synced 1 notifications", await { ShadowToast.getTextOfLatestToast() })
        // The duplicate check finds the synced record by its title and rounded amount.
        assertTrue(runBlocking { repository.isDuplicateExpense("Market", 56.0) })
    }

    @Test
    fun manifestDeclaresLauncherAndListener() {
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        val listener = context.packageManager.queryIntentServices(Intent("android.service.notification.NotificationListenerService"), 0)
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", listener.single().serviceInfo.permission)
    }

    @Test
    fun parseRules() {
        // The amount 12.34 is rounded up to 13.0, and the merchant comes from the body text, not
        // the title "Alert".
        val mbna = "A purchase of \$12.34 from SHOP was made at 10:00 on your MBNA card"
        assertEquals(ParsedExpense(13.0, "SHOP"), service.parseNotification(sbn("com.mbna.app", "Alert", mbna)))
        // A comma decimal with a trailing euro sign still parses, and 4.50 rounds up to 5.0.
        assertEquals(ParsedExpense(5.0, "Bakery"), service.parseNotification(sbn(wallet, "Bakery", "4,50 €")))
        // Packages the service doesn't handle, text without an amount, and a missing title all
        // give null.
        assertNull(service.parseNotification(sbn("com.other.app", "Bakery", "4.50")))
        assertNull(service.parseNotification(sbn(wallet, "Bakery", "Card added")))
        assertNull(service.parseNotification(sbn(wallet, null, "4.50")))
    }

    @Test
    fun processRules() = runBlocking {
        // The device model decides the first action name and the placeholder category written to
        // the new record.
        ShadowBuild.setModel("Pixel 9")
        assertTrue(service.processParsedExpense(ParsedExpense(21.0, "Deli"), 0))
        val classify = notifications.allNotifications.single()
        assertEquals("Nadia", classify.actions[0].title)
        assertEquals("Unassigned Nadia", repository.getExpenseCategory(classify.expenseId()))

        // Rejected even though the title differs, so the service's check is not just the
        // repository's title-and-amount match.
        assertFalse(service.processParsedExpense(ParsedExpense(21.0, "Other Deli"), 0))
        // An existing record with the same title and amount makes the next call return false as
        // well.
        repository.addExpense("Joint", 22.0, "Deli", Date())
        assertFalse(service.processParsedExpense(ParsedExpense(22.0, "Deli"), 0))
    }
}
