/*
 * Keeps a disk-backed list of timestamped string entries, with the oldest timestamp first, in a
 * text journal where each add or removal is appended as one line ending in ADDED or REMOVED. On
 * construction it restores an interrupted rebuild's backup, replays the journal into memory, or
 * writes a fresh journal if none can be read. The entry list, totalSize, redundantEntries and the
 * open writer are shared by all methods. Callers add entries, claim them one at a time through
 * PendingEntry, and call trimToSize to drop old or excess entries and compact the file.
 */
package com.kakao.ad.a

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedList

/**
 * maxSize is compared with the summed character counts of entry data (4 * 1024 * 1024 = 4,194,304
 * by default), and maxAgeMillis defaults to 86,400,000 ms, one day.
 */
internal class EventJournal(
        directoryPath: String,
        private val maxSize: Long = 4 * 1024 * 1024L,
        private val maxAgeMillis: Long = 24 * 60 * 60 * 1000L) {

    private var directory: File = File(directoryPath)
    private val journalFile: File = File(directory, JOURNAL_FILE)
    private val journalTempFile: File = File(directory, JOURNAL_FILE_TEMP)
    private val journalBackupFile: File = File(directory, JOURNAL_FILE_BACKUP)
    /**
     * Sorted ascending by timestamp through EntryList.add, so index 0 is always the oldest entry,
     * which trimming removes first.
     */
    private val entries: EntryList = EntryList()

    /**
     * Stays null only if init fails before a writer is opened, and checkNotClosed rejects calls
     * while it is null.
     */
    private var journalWriter: BufferedWriter? = null
    /**
     * Set after replay to lines read minus live entries, raised by one per removal and reset to 0
     * by each rebuild.
     */
    private var redundantEntries = 0
    /**
     * Running sum of Entry.size over entries, kept in step by addEntry and removeEntryAt.
     */
    private var totalSize = 0L

    init {
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Failed to create the cache directory [path = $directory]")
        }

        // If a bkp file exists, use it instead.
        if (journalBackupFile.exists()) {
            // If journal file also exists just delete backup file.
            if (journalFile.exists()) {
                journalBackupFile.delete()
            } else {
                journalBackupFile.renameTo(journalFile)
            }
        }

        // Prefer to pick up where we left off.
        if (journalFile.exists()) {
            try {
                readJournal()
                journalWriter = newJournalWriter(journalFile, true)
            } catch (ex: IOException) {
                // Journals with bad format will be deleted and rebuilt.
                System.err.println("$journalFile is corrupt, removing :: $ex")
                journalFile.delete()
                // readJournal can throw partway through, leaving the entries parsed before the bad
                // line in memory without having summed them, so totalSize is computed here and
                // those entries are written into the rebuilt journal.
                totalSize = entries.sumOf { it.size }
                rebuildJournal()
            }
        } else {
            rebuildJournal()
        }
    }

    /**
     * Writes the header and one ADDED line per live entry to the temp file, then swaps it in, so
     * the file drops all REMOVED lines and their cancelled ADDED lines; claimed flags are not
     * written.
     */
    private fun rebuildJournal() {
        journalWriter?.close()

        BufferedWriter(FileOutputStream(journalTempFile).writer(), IO_BUFFER_SIZE).use { writer ->
            writer.writeLine(JOURNAL_MAGIC)
            // readJournal requires this second line to be blank.
            writer.newLine()

            for (entry in entries) {
                writer.writeLine("${entry.timestamp} ${entry.data} ADDED")
            }
        }

        if (journalFile.exists()) {
            journalBackupFile.deleteFile()
            journalFile.renameTo(journalBackupFile)
        }
        journalTempFile.renameTo(journalFile)

        journalBackupFile.deleteFile()
        journalWriter = newJournalWriter(journalFile, true)
        redundantEntries = 0
    }

    private fun BufferedWriter.writeLine(s: String): BufferedWriter {
        write(s)
        newLine()
        return this
    }

    private fun File.deleteFile() {
        if (exists() && !delete()) {
            throw IOException("Failed to delete the file($this)")
        }
    }

    /**
     * Compacts only when at least 1,000 lines are redundant and they are at least as many as live
     * entries, e.g. 1,200 redundant with 1,500 entries gives false, but with 800 entries gives
     * true.
     */
    private fun shouldRebuild() = redundantEntries >= 1_000 && redundantEntries >= entries.size

    private fun checkNotClosed() {
        if (journalWriter == null) {
            throw IllegalArgumentException("Cache is already closed")
        }
    }

    /**
     * Because entries are sorted, expired ones sit at the front; the second loop then drops the
     * oldest until the total is at most maxSize, and each removal appends a REMOVED line, even for
     * claimed entries.
     */
    fun trimToSize() {
        checkNotClosed()

        while (entries.isNotEmpty() && isExpired(entries[0].timestamp)) {
            removeEntryAt(0)
        }
        while (entries.isNotEmpty() && totalSize > maxSize) {
            removeEntryAt(0)
        }

        if (shouldRebuild()) {
            rebuildJournal()
        }
    }

    fun needsTrimming(): Boolean {
        // Checks only the front entry, matching the loop conditions in trimToSize without writing
        // anything.
        if (entries.isNotEmpty() && (isExpired(entries[0].timestamp) || totalSize > maxSize)) {
            return true
        }
        return shouldRebuild()
    }

    private fun readJournal() {
        BufferedReader(FileInputStream(journalFile).reader(), IO_BUFFER_SIZE).use { reader ->
            val magic = reader.readLine()
            val separator = reader.readLine()

            // The first line must equal JOURNAL_MAGIC and the second must exist and be blank;
            // otherwise the caller deletes and rebuilds the journal.
            if (JOURNAL_MAGIC != magic || separator == null || !separator.isBlank()) {
                throw IOException("unexpected journal header: [\"$magic\", \"$separator\"]")
            }

            var lineCount = 0
            reader.lineSequence().forEach {
                processJournalLine(it)
                lineCount++
            }

            entries.forEach { totalSize += it.size }

            // E.g. 10 lines, 3 of them REMOVED cancelling 3 ADDED, leave 4 entries, so
            // redundantEntries becomes 6.
            redundantEntries = lineCount - entries.size
        }

        // Remove if temp file exists.
        if (journalTempFile.exists()) {
            // A leftover temp file is from a rebuild that did not finish and is discarded.
            journalTempFile.delete()
        }
    }

    /**
     * Parses "<timestamp> <data> <flag>" by splitting at the first and last space, so "42 a b
     * ADDED" yields timestamp 42 and data "a b".
     */
    private fun processJournalLine(line: String) {
        // Just split with only first whitespace in case line has whitespace in data.
        val firstSpaceIndex = line.indexOf(' ')
        if (firstSpaceIndex == -1) {
            throw IOException("unexpected journal line: $line")
        }

        val timestamp: Long
        try {
            timestamp = line.substring(0, firstSpaceIndex).toLong()
        } catch (ignored: NumberFormatException) {
            throw IOException("unexpected journal line: $line")
        }

        val lastSpaceIndex = line.lastIndexOf(' ')
        val dataStartIndex = firstSpaceIndex + 1
        // Rejects empty data: in "42  ADDED" the first space is at 2 and the last at 3, so the
        // data would start at 3, which is not before 3.
        if (lastSpaceIndex == -1 || dataStartIndex >= lastSpaceIndex) {
            throw IOException("unexpected journal line: $line")
        }

        val data = line.substring(dataStartIndex, lastSpaceIndex)
        val removeFlagStartIndex = lastSpaceIndex + 1
        val removeFlagLength = line.length - removeFlagStartIndex
        // Checking the length as well as the suffix makes the last token exactly the flag.
        if (removeFlagLength == 5 && line.endsWith("ADDED") ) {
            entries.add(Entry(timestamp, data))
        } else if (removeFlagLength == 7 && line.endsWith("REMOVED")) {
            // Entry equality uses only timestamp and data, so this removes the first matching
            // entry, and does nothing if none matches.
            entries.remove(Entry(timestamp, data))
        } else {
            throw IOException("unexpected journal line: $line")
        }
    }

    /**
     * Each line is flushed right away, so the file reflects the change before the call returns;
     * trimming is left to trimToSize.
     */
    fun addEntry(timestamp: Long, data: String) {
        checkNotClosed()

        val entry = Entry(timestamp, data)
        entries.add(entry)
        totalSize += entry.size

        journalWriter!!.writeLine("${entry.timestamp} ${entry.data} ADDED").flush()
    }

    private fun removeEntryAt(index: Int) {
        checkNotClosed()

        val entry = entries.removeAt(index)
        totalSize -= entry.size
        redundantEntries++

        journalWriter!!.writeLine("${entry.timestamp} ${entry.data} REMOVED").flush()
    }

    /**
     * Returns the oldest unclaimed entry, or null; the claim lives only in memory, so after
     * reopening every entry is unclaimed again.
     */
    fun claimEntry(): PendingEntry? {
        checkNotClosed()

        val entry = entries.firstOrNull { !it.isClaimed }
                ?: return null

        entry.isClaimed = true
        return PendingEntryImpl(entry, this)
    }

    private fun isExpired(timestamp: Long): Boolean {
        val age: Long = System.currentTimeMillis() - timestamp
        // A timestamp in the future gives a negative age and also counts as expired, e.g. one set
        // 1,000 ms ahead gives age -1,000.
        return age !in 0..maxAgeMillis
    }

    private fun newJournalWriter(file: File, append: Boolean): BufferedWriter {
        return FileOutputStream(file, append).writer().buffered(IO_BUFFER_SIZE)
    }

    interface PendingEntry {

        fun getData(): String

        fun commit()

        fun remove()
    }

    /**
     * Both commit and remove delete the wrapped entry from the journal through removeEntryAt.
     */
    private class PendingEntryImpl(private val entry: Entry,
                                   private val journal: EventJournal): PendingEntry {

        override fun getData(): String {
            journal.checkNotClosed()
            return entry.data
        }

        override fun commit() {
            remove()
        }

        override fun remove() {
            // Lookup is by equality, so if entries share timestamp and data, the last identical
            // one is removed. An entry that trimming already removed is left alone.
            val index = journal.entries.lastIndexOf(entry)
            if (index != -1) journal.removeEntryAt(index)
        }
    }

    /**
     * isClaimed is declared in the body, so equals and hashCode ignore it; size counts UTF-16
     * characters, not bytes.
     */
    internal data class Entry(val timestamp: Long, val data: String) {

        val size: Long = data.length.toLong()
        var isClaimed = false
    }

    private class EntryList : LinkedList<Entry>() {

        // Keeps the entries ordered by timestamp.
        override fun add(element: Entry): Boolean {
            // Walks back from the tail past every entry whose timestamp is at least the new one,
            // so [1,3,3,5] plus a 3 gives i = 0 and inserts at 1, ahead of the older equal
            // timestamps.
            var i = lastIndex
            while (i >= 0 && get(i).timestamp >= element.timestamp) {
                i--
            }
            add(i + 1, element)
            return true
        }
    }

    companion object {

        private val JOURNAL_FILE = "event_journal"
        private val JOURNAL_FILE_TEMP = "event_journal.tmp"
        private val JOURNAL_FILE_BACKUP = "event_journal.bkp"
        private val JOURNAL_MAGIC = "com.kakao.ad.signature.v1"
        private val IO_BUFFER_SIZE = 8 * 1024
    }
}
