/*
 * Turns posted notifications into expense records and then prompts the user to classify each new
 * expense. Two paths feed the same pair of methods: the live `onNotificationPosted` callback, and
 * a sync broadcast that replays the active notifications. `parseNotification` pulls an amount and
 * a title from the notification text. `processParsedExpense` then runs on the IO scope, where it
 * checks a five-minute in-memory amount cache and then the repository for duplicates, stores the
 * expense, and posts a classification notification carrying the new expense id. `onCreate`
 * registers the sync receiver, and `onDestroy` unregisters it and cancels the scope.
 */
package com.example.budgetapp

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.example.budgetapp.data.BudgetRepository
import java.util.Calendar
import java.util.Collections
import java.util.regex.Pattern
import kotlin.math.ceil
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class WalletNotificationListenerService : NotificationListenerService() {

    private val repository = BudgetRepository()
    /**
     * Both paths share this IO-dispatched scope, and cancelling it in onDestroy stops any saves
     * that are still running.
     */
    private val coroutineScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)

    internal data class ParsedExpense(val amount: Double, val title: String)

    private val syncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.example.budgetapp.SYNC_NOTIFICATIONS") {
                // Reading activeNotifications can throw, for example when the listener is not
                // connected; the sync then ends with no toast.
                val notifications = try { activeNotifications } catch (_: Exception) { null } ?: return
                coroutineScope.launch {
                    var syncedCount = 0
                    for (sbn in notifications) {
                        val parsed = parseNotification(sbn) ?: continue
                        try {
                            // Only true results are counted, so duplicates rejected by the cache
                            // or the repository are left out of the toast. A failing item is
                            // logged and the loop moves on.
                            if (processParsedExpense(parsed, sbn.postTime)) {
                                syncedCount++
                            }
                        } catch (e: Exception) {
                            Log.e("WalletListener", "Error syncing expense", e)
                        }
                    }
                    // The toast has to be shown on the main thread, so it is posted from the IO
                    // coroutine to the main looper.
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(this@WalletNotificationListenerService, "Synced $syncedCount notifications", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = android.content.IntentFilter("com.example.budgetapp.SYNC_NOTIFICATIONS")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a receiver registered at runtime must state whether it is exported; not
            // exporting it keeps other apps from triggering the sync.
            registerReceiver(syncReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(syncReceiver, filter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(syncReceiver)
        coroutineScope.cancel()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        sbn ?: return
        // Anything that parses to null, including a null notification, is dropped before any
        // coroutine starts.
        val parsed = parseNotification(sbn) ?: return
        
        coroutineScope.launch {
            try {
                processParsedExpense(parsed, sbn.postTime)
            } catch (e: Exception) {
                Log.e("WalletListener", "Error saving expense", e)
            }
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        super.onNotificationRemoved(sbn)
    }

    internal fun parseNotification(sbn: StatusBarNotification): ParsedExpense? {
        val extras = sbn.notification.extras ?: return null

        val title = extras.getCharSequence(android.app.Notification.EXTRA_TITLE)?.toString() ?: ""
        val text = extras.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString() ?: ""
        val bigText = extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT)?.toString() ?: ""
        // The big text goes after the short text with a space between them, so both patterns
        // search both texts.
        val fullText = if (bigText.isNotEmpty()) "$text $bigText" else text

        val mbnaMatcher = MBNA_PATTERN.matcher(fullText)
        // The card-alert pattern is tried first for every package. For "A purchase of $12,34 from
        // Corner\nCafe was made at …", the amount "12,34" becomes 12.34, ceil gives 13.0, and the
        // title becomes "Corner Cafe".
        if (mbnaMatcher.find()) {
            val amountStr = mbnaMatcher.group(1)?.replace(',', '.')
            val parsedAmt = amountStr?.toDoubleOrNull()
            val merchant = mbnaMatcher.group(2)?.replace("\n", " ")?.trim() ?: "MBNA Purchase"
            // If the merchant trims to empty, parsing falls through to the package check below.
            if (parsedAmt != null && merchant.isNotEmpty()) {
                return ParsedExpense(ceil(parsedAmt), merchant)
            }
        }

        // Only the listed packages, this app among them, get the generic amount match; every other
        // package yields null.
        return when (sbn.packageName) {
            "com.example.budgetapp",
            "com.google.android.apps.walletnfcrel",
            "com.google.android.apps.nbu.paisa.user" -> {
                // The first two-decimal number is used and the notification title becomes the
                // expense title. For example, "Paid 7.50" gives 8.0, and an empty title gives
                // null.
                val amountMatcher = AMOUNT_PATTERN.matcher(fullText)
                if (amountMatcher.find()) {
                    val amountStr = amountMatcher.group(1)?.replace(',', '.')
                    val parsedAmt = amountStr?.toDoubleOrNull()
                    if (parsedAmt != null && title.isNotEmpty()) {
                        ParsedExpense(ceil(parsedAmt), title)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
            else -> null
        }
    }

    /**
     * Returns true only when a new expense was stored and false for either kind of duplicate;
     * failures from the repository or from posting the notification are rethrown.
     */
    internal suspend fun processParsedExpense(parsed: ParsedExpense, postTime: Long): Boolean {
        val amount = parsed.amount
        val title = parsed.title

        // This check also records the amount, so any later call with the same amount within five
        // minutes is skipped, whatever the title.
        if (isRecentlyProcessed(amount)) {
            Log.d("WalletListener", "Skipped duplicate in memory cache: $amount at $title")
            return false
        }

        try {
            if (repository.isDuplicateExpense(title, amount)) {
                Log.d("WalletListener", "Skipped duplicate in Firestore: $amount at $title")
                return false
            }

            val deviceModel = android.os.Build.MODEL
            // The default category depends only on the device model string.
            val category = if (deviceModel.equals("Pixel 9", ignoreCase = true)) "Unassigned Nadia" else "Unassigned Chris"
        
            // The date is pinned to 12:00:00.000 of the posting day in the default time zone, so a
            // post at 23:40 is stored as noon on that day.
            val cal = Calendar.getInstance().apply {
                timeInMillis = postTime
                set(Calendar.HOUR_OF_DAY, 12)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
        
            val expenseId = repository.addExpense(
                category = category,
                amount = amount,
                title = title,
                dateTimestamp = cal.time
            )

            sendClassificationNotification(expenseId, amount, title)
            Log.d("WalletListener", "Added new expense: $amount at $title")
            return true
        } catch (e: Exception) {
            // This takes back the amount that isRecentlyProcessed just recorded, so a retry after
            // the failure is not skipped as a duplicate. It locks the companion, the same monitor
            // that @Synchronized uses on isRecentlyProcessed.
            synchronized(Companion) { recentProcessedAmounts.removeAll { it.first == amount } }
            throw e
        }
    }

    private fun sendClassificationNotification(expenseId: String, amount: Double, title: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        
        // Notification channels exist only from API 26, and creating one again with the same id
        // does not add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = android.app.NotificationChannel(
                "expense_classification",
                "Expense Classification",
                android.app.NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }

        // The millisecond clock is folded into the Int range, and the same id is sent in every
        // action intent as NOTIFICATION_ID.
        val notificationId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()

        fun createAction(category: String, label: String): NotificationCompat.Action {
            val intent = Intent(this, ExpenseActionReceiver::class.java).apply {
                action = "com.example.budgetapp.ACTION_CLASSIFY_EXPENSE"
                putExtra("EXPENSE_ID", expenseId)
                putExtra("NEW_CATEGORY", category)
                putExtra("NOTIFICATION_ID", notificationId)
            }
            // PendingIntents that differ only in extras count as equal, so if the request codes
            // matched, FLAG_UPDATE_CURRENT would give every button the last category. A random
            // code keeps each action separate.
            val requestCode = (Math.random() * 100000).toInt()
            val pendingIntent = PendingIntent.getBroadcast(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            return NotificationCompat.Action.Builder(0, label, pendingIntent).build()
        }

        // The first category follows the same device-model rule as the default category.
        val cat1 = if (android.os.Build.MODEL.equals("Pixel 9", ignoreCase = true)) "Nadia" else "Chris"
        val cat2 = "Joint"
        val cat3 = "Groceries"

        val action1 = createAction(cat1, cat1)
        val action2 = createAction(cat2, cat2)
        val action3 = createAction(cat3, cat3)

        // "Other" opens the main activity with the expense id for editing, and the same intent is
        // the content intent, so tapping the body does the same thing.
        val otherIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("OPEN_EDIT_EXPENSE_ID", expenseId)
        }
        val otherPendingIntent = PendingIntent.getActivity(
            this,
            (Math.random() * 100000).toInt(),
            otherIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val action4 = NotificationCompat.Action.Builder(0, "Other", otherPendingIntent).build()

        val builder = NotificationCompat.Builder(this, "expense_classification")
            .setSmallIcon(android.R.drawable.ic_input_add)
            .setContentTitle("Classify Expense")
            .setContentText("$$amount at $title")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(otherPendingIntent)
            .addAction(action1)
            .addAction(action2)
            .addAction(action3)
            .addAction(action4)

        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * This state lives in the companion, so every instance of the service in the process shares
     * it, and it is lost when the process dies.
     */
    companion object {
        // Matches MBNA purchase alerts: "A purchase of $<amount> from <merchant> was made at ... MBNA"
        private val MBNA_PATTERN = Pattern.compile(
            "A purchase of \\$?(\\d+[.,]\\d{2}) from (.+?) was made at.*MBNA",
            Pattern.CASE_INSENSITIVE
        )
        /**
         * The generic pattern takes digits, a dot or comma, then exactly two digits, with no
         * currency sign.
         */
        private val AMOUNT_PATTERN = Pattern.compile("(\\d+[.,]\\d{2})")

        // Simple in-memory deduplication of recently processed amounts to prevent double counting.
        private val recentProcessedAmounts = Collections.synchronizedList(mutableListOf<Pair<Double, Long>>())

        /**
         * Pruning, lookup and insert happen under one lock, so two threads cannot both see the
         * same amount as new. The amounts are compared as exact Double values.
         */
        @Synchronized
        fun isRecentlyProcessed(amount: Double): Boolean {
            val now = System.currentTimeMillis()
            recentProcessedAmounts.removeAll { it.second < now - 300_000 } // 5 min TTL
            if (recentProcessedAmounts.any { it.first == amount }) {
                return true
            }
            recentProcessedAmounts.add(Pair(amount, now))
            return false
        }
    }
}
