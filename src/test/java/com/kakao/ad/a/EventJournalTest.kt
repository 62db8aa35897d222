/*
 * Checks EventJournal against a temporary folder. Entries that are added and removed survive a
 * reopen, while claims are forgotten. A bad first line makes the journal rebuild the file.
 * Trimming drops entries by age and by size. Compaction starts once enough removed lines pile up.
 * Each entry is claimed at most once. Every test opens its journals through open, which takes size
 * and age limits, and reads the entries back by draining claims.
 */
package com.kakao.ad.a

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class EventJournalTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val now = System.currentTimeMillis()

    /**
     * The defaults are a size limit of one million and an age limit of 60,000 ms; both are passed
     * straight to EventJournal.
     */
    private fun open(maxSize: Long = 1_000_000, maxAge: Long = 60_000) =
        EventJournal(folder.root.path, maxSize, maxAge)

    private val journalFile get() = File(folder.root, "event_journal")

    /**
     * Claims entries until claimEntry returns null and keeps their data, so it lists everything
     * still unclaimed.
     */
    private fun EventJournal.drain() = generateSequence { claimEntry() }.map { it.getData() }.toList()

    @Test
    fun reopenReplaysAddsAndRemovalsAndForgetsClaims() {
        val journal = open()
        journal.addEntry(now, "a b")
        journal.addEntry(now + 1, "c")
        journal.claimEntry()!!.remove()
        journal.claimEntry()

        // The first claim was removed and the second was only claimed, so after reopening only c
        // comes back.
        assertEquals(listOf("c"), open().drain())
    }

    @Test
    fun corruptJournalIsRebuilt() {
        // A wrong first line makes the journal discard everything and write just the signature
        // line and a blank line.
        journalFile.writeText("wrong magic\n\n$now a ADDED\n")
        assertEquals(emptyList<String>(), open().drain())
        assertEquals(listOf("com.kakao.ad.signature.v1", ""), journalFile.readLines())

        journalFile.writeText("com.kakao.ad.signature.v1\n\n$now abcdef ADDED\n$now ADDED\n$now b\n")
        // On load, the line with too few fields and the line without ADDED are dropped, leaving
        // the six-character entry, which exceeds maxSize 3 and so is trimmed away.
        val journal = open(maxSize = 3)
        assertEquals(listOf("com.kakao.ad.signature.v1", "", "$now abcdef ADDED"), journalFile.readLines())
        assertTrue(journal.needsTrimming())
        journal.trimToSize()
        assertNull(journal.claimEntry())
    }

    @Test
    fun trimDropsOldestByAgeAndSize() {
        // With maxAge 1,000 ms, old (5,000 ms back) goes by age; then ab, cd and ef total 6
        // against maxSize 4, so the oldest, ab, goes too.
        val journal = open(maxSize = 4, maxAge = 1_000)
        journal.addEntry(now - 5_000, "old")
        journal.addEntry(now - 3, "ab")
        journal.addEntry(now - 2, "cd")
        journal.addEntry(now - 1, "ef")
        val claimed = journal.claimEntry()!!
        assertTrue(journal.needsTrimming())
        journal.trimToSize()
        // The claimed entry is one that trimming dropped, so committing it afterwards changes
        // nothing a reopen sees.
        claimed.commit()

        assertFalse(journal.needsTrimming())
        assertEquals(listOf("cd", "ef"), open(maxSize = 4, maxAge = 1_000).drain())
        // An entry stamped a minute ahead also counts as needing a trim under the journal's
        // default limits.
        val future = EventJournal(folder.newFolder().path)
        future.addEntry(now + 60_000, "future")
        assertTrue(future.needsTrimming())
    }

    @Test
    fun compactsOnceDeadLinesReachThousandAndLiveCount() {
        val journal = open()
        repeat(1_001) { journal.addEntry(now, "e$it") }
        // After 999 removals needsTrimming is still false; the 1,000th turns it true, and
        // compacting leaves three lines: the signature, the blank line and the single live entry.
        repeat(999) { journal.claimEntry()!!.remove() }
        assertFalse(journal.needsTrimming())
        journal.claimEntry()!!.remove()
        assertTrue(journal.needsTrimming())

        journal.trimToSize()
        assertEquals(3, journalFile.readLines().size)
    }

    @Test
    fun claimsHandOutEachEntryOnceAndIdenticalEntriesOneAtATime() {
        // Two identical entries are handed out as two separate claims; removing one still leaves
        // the other for the reopened journal.
        val journal = open()
        journal.addEntry(now, "same")
        journal.addEntry(now, "same")
        val first = journal.claimEntry()!!
        journal.claimEntry()!!
        assertNull(journal.claimEntry())

        first.remove()
        assertEquals(listOf("same"), open().drain())
    }
}
