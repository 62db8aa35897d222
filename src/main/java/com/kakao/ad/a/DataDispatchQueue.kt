package com.kakao.ad.a

import android.content.Context
import com.kakao.ad.f.ErrorReporter
import java.io.File
import java.util.concurrent.Executors

/**
 * Keeps data in an EventJournal in the app's own storage and hands each entry to handler. All
 * journal work runs on one background thread.
 */
internal class DataDispatchQueue(context: Context, private val handler: (Entry) -> Unit) {

    private val executor = Executors.newSingleThreadExecutor()
    private val directory = File(context.filesDir, "kakao_ad_events").path
    private val journal by lazy { EventJournal(directory) }
    private val retries = ArrayList<EventJournal.PendingEntry>()

    /** Stores what block returns, with the current time; null stores nothing. */
    fun enqueue(block: () -> String?) = runInQueue {
        block()?.let { journal.addEntry(System.currentTimeMillis(), it) }
    }

    /** Hands on the entries given back by retry, then every unclaimed one. */
    fun fetchAsync() = runInQueue {
        if (journal.needsTrimming()) {
            journal.trimToSize()
        }
        val pending = ArrayList(retries)
        retries.clear()
        while (true) {
            pending.add(journal.claimEntry() ?: break)
        }
        pending.forEach { handler(Entry(it)) }
    }

    private fun runInQueue(task: () -> Unit) = executor.execute {
        try {
            task()
        } catch (e: Exception) {
            ErrorReporter.getInstance().report(e)
        }
    }

    inner class Entry(private val pending: EventJournal.PendingEntry) {

        val data: String = pending.getData()

        fun remove() = runInQueue { pending.commit() }

        fun retry() = runInQueue { retries.add(pending) }
    }
}
