// Stand-in for Firestore's SDK and server, which are not served here: just the members BudgetRepository
// calls, keeping the documents in memory for the life of the process.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

internal typealias Documents = MutableMap<String, MutableMap<String, Any?>>

class FirebaseFirestore private constructor() {
    private val collections = mutableMapOf<String, Documents>()

    fun collection(path: String) = CollectionReference(synchronized(collections) { collections.getOrPut(path) { mutableMapOf() } })

    companion object {
        private val instance = FirebaseFirestore()
        @JvmStatic fun getInstance() = instance
    }
}

open class Query internal constructor(
    internal val documents: Documents,
    private val filters: Map<String, Any?> = emptyMap()
) {
    fun whereEqualTo(field: String, value: Any?) = Query(documents, filters + (field to value))

    /**
     * Matching uses Kotlin equality, so an Int 5 never matches a stored Double 5.0, whereas
     * Firestore treats integer and double values of equal size as equal in equality filters.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(synchronized(documents) {
        documents.values.filter { document -> filters.all { (field, value) -> document[field] == value } }
    }))
}

class CollectionReference internal constructor(documents: Documents) : Query(documents) {
    fun document(documentPath: String) = DocumentReference(documentPath, documents)

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val id = UUID.randomUUID().toString().replace("-", "").take(20)
        synchronized(documents) { documents[id] = data.toMutableMap() }
        return Tasks.forResult(document(id))
    }
}

class DocumentReference internal constructor(val id: String, private val documents: Documents) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(synchronized(documents) { documents[id]?.toMap() }))

    fun update(field: String, value: Any?): Task<Void> = synchronized(documents) {
        val document = documents[id] ?: return Tasks.forException(NoSuchElementException("No document to update: $id"))
        document[field] = value
        Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun getString(field: String) = data?.get(field) as String?
}

class QuerySnapshot internal constructor(private val documents: List<Map<String, Any?>>) {
    val isEmpty get() = documents.isEmpty()
}
