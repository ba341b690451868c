/*
 * Wraps the Firestore "expenses" collection in suspend functions that await each Task. Callers
 * must therefore run them inside coroutines, and an exception from a failed task reaches the
 * caller.
 */
package com.example.budgetapp.data

import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import kotlinx.coroutines.tasks.await

class BudgetRepository {

    private val expenses = FirebaseFirestore.getInstance().collection("expenses")

    /**
     * Only an exact match on both title and amount counts. Date and category are not compared, so
     * the same purchase on another day is also a duplicate.
     */
    suspend fun isDuplicateExpense(title: String, amount: Double): Boolean =
        !expenses.whereEqualTo("title", title).whereEqualTo("amount", amount).get().await().isEmpty

    suspend fun addExpense(category: String, amount: Double, title: String, dateTimestamp: Date): String =
        expenses.add(
            mapOf("category" to category, "amount" to amount, "title" to title, "dateTimestamp" to dateTimestamp)
        ).await().id

    /**
     * Gives null when the document or its category field is missing.
     */
    suspend fun getExpenseCategory(expenseId: String): String? =
        expenses.document(expenseId).get().await().getString("category")

    suspend fun updateExpenseCategory(expenseId: String, category: String) {
        expenses.document(expenseId).update("category", category).await()
    }
}
