/*
 * Handles the classify-expense broadcast. It reads the expense id and the chosen category from the
 * intent, then writes the category through BudgetRepository on an IO coroutine. It dismisses the
 * notification that carried the action right away, without waiting for the write to finish.
 */
package com.example.budgetapp

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.budgetapp.data.BudgetRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ExpenseActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action, or a missing extra, returns silently and leaves the notification
        // showing.
        if (intent.action != "com.example.budgetapp.ACTION_CLASSIFY_EXPENSE") return
        val expenseId = intent.getStringExtra("EXPENSE_ID") ?: return
        val category = intent.getStringExtra("NEW_CATEGORY") ?: return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                BudgetRepository().updateExpenseCategory(expenseId, category)
            } catch (e: Exception) {
                Log.e("ExpenseActionReceiver", "Error classifying expense", e)
            }
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // If the NOTIFICATION_ID extra is absent, the id falls back to 0.
        notificationManager.cancel(intent.getIntExtra("NOTIFICATION_ID", 0))
    }
}
