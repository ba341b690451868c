/*
 * Builds a vertical layout in code with a Sync button that asks the app to sync notifications.
 * When the activity is launched with an expense id, it also adds a text field, prefilled with that
 * expense's stored category, and a Save button that writes the edited text back. Repository calls
 * run on an IO scope, and the loaded value is handed to the UI thread before it is shown. Child
 * order (Sync, field, Save) is what BudgetAppTest uses to find the views by index.
 */
package com.example.budgetapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.example.budgetapp.data.BudgetRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : Activity() {

    private val repository = BudgetRepository()
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, posting notifications needs a runtime grant, so it is requested
            // before anything else; nothing here waits for the answer.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }

        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(Button(this).apply {
            text = "Sync"
            setOnClickListener {
                // setPackage keeps this broadcast inside the app's own package, so only its own
                // receivers get it.
                sendBroadcast(Intent("com.example.budgetapp.SYNC_NOTIFICATIONS").setPackage(packageName))
            }
        })

        val expenseId = intent.getStringExtra("OPEN_EDIT_EXPENSE_ID")
        if (expenseId != null) {
            val categoryField = EditText(this)
            layout.addView(categoryField)
            layout.addView(Button(this).apply {
                text = "Save"
                setOnClickListener {
                    // The text is read here on the UI thread before launching, because the
                    // coroutine runs on an IO thread where views must not be touched.
                    val category = categoryField.text.toString()
                    coroutineScope.launch {
                        try {
                            repository.updateExpenseCategory(expenseId, category)
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Error saving category", e)
                        }
                    }
                }
            })
            coroutineScope.launch {
                // A failed load is logged and turns into null, so the field is still set and just
                // stays empty.
                val category = runCatching { repository.getExpenseCategory(expenseId) }
                    .onFailure { Log.e("MainActivity", "Error loading category", it) }.getOrNull()
                // The result arrives on an IO thread, so setting the field is posted back to the
                // UI thread.
                runOnUiThread { categoryField.setText(category) }
            }
        }
        setContentView(layout)
    }
}
