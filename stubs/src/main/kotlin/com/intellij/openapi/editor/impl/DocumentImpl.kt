// Stand-in for the IntelliJ Platform: a document holding real text; range markers move with each change.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

class DocumentImpl(text: CharSequence) : UserDataHolderBase(), DocumentEx {
    private val text = StringBuilder(text)
    private var lineStarts: IntArray? = null
    private val listeners = CopyOnWriteArrayList<DocumentListener>()
    internal val markers = CopyOnWriteArrayList<RangeMarkerImpl>()
    @Volatile private var readOnly = false
    @Volatile private var stamp = 1L

    init {
        // As in the host, a document holds '\n' line breaks only.
        val r = text.indexOf('\r')
        if (r >= 0) throw AssertionError("Wrong line separators at offset $r")
    }

    override fun getText(): String = synchronized(this) { text.toString() }

    override fun getCharsSequence(): CharSequence = getText()

    override fun getTextLength(): Int = text.length

    private fun starts(): IntArray = synchronized(this) {
        lineStarts ?: run {
            val list = ArrayList<Int>().apply { add(0) }
            for (i in text.indices) if (text[i] == '\n') list.add(i + 1)
            list.toIntArray().also { lineStarts = it }
        }
    }

    override fun getLineCount(): Int = if (text.isEmpty()) 1 else starts().size

    override fun getLineNumber(offset: Int): Int {
        require(offset in 0..text.length) { "Wrong offset: $offset; length: ${text.length}" }
        val s = starts()
        val i = s.binarySearch(offset)
        return if (i >= 0) i else -i - 2
    }

    override fun getLineStartOffset(line: Int): Int {
        if (line == 0) return 0
        return starts()[line]
    }

    override fun getLineEndOffset(line: Int): Int {
        val s = starts()
        return if (line + 1 < s.size) s[line + 1] - 1 else text.length
    }

    override fun insertString(offset: Int, s: CharSequence) = change(offset, offset, s)

    override fun deleteString(startOffset: Int, endOffset: Int) = change(startOffset, endOffset, "")

    override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) = change(startOffset, endOffset, s)

    override fun setText(text: CharSequence) = change(0, this.text.length, text)

    /**
     * No check is made that a write action is running; the platform's documents assert write
     * access on every change.
     */
    private fun change(start: Int, end: Int, s: CharSequence) {
        check(!readOnly) { "Document is read-only" }
        require(start in 0..end && end <= text.length) { "Wrong range $start..$end; length: ${text.length}" }
        val event = Event(start, text.substring(start, end), s.toString(), stamp)
        for (l in listeners) l.beforeDocumentChange(event)
        synchronized(this) {
            text.replace(start, end, s.toString())
            lineStarts = null
            stamp++
        }
        for (m in markers) m.documentChanged(start, end - start, s.length)
        changeObserver?.invoke(this, start, event.oldFragment.toString(), s.toString())
        for (l in listeners) l.documentChanged(event)
    }

    override fun isWritable(): Boolean = !readOnly

    override fun setReadOnly(readOnly: Boolean) {
        this.readOnly = readOnly
    }

    override fun getModificationStamp(): Long = stamp

    override fun addDocumentListener(listener: DocumentListener) {
        listeners.add(listener)
    }

    override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
    }

    override fun removeDocumentListener(listener: DocumentListener) {
        listeners.remove(listener)
    }

    override fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker = RangeMarkerImpl(this, startOffset, endOffset)

    private inner class Event(private val offset: Int, private val old: String, private val new: String, private val oldStamp: Long) :
        DocumentEvent(this@DocumentImpl) {
        override fun getOffset(): Int = offset
        override fun getOldLength(): Int = old.length
        override fun getNewLength(): Int = new.length
        override fun getOldFragment(): CharSequence = old
        override fun getNewFragment(): CharSequence = new
        override fun getOldTimeStamp(): Long = oldStamp
        override fun toString(): String = "DocumentEvent(offset=$offset, old=\"$old\", new=\"$new\")"
    }

    companion object {
        /** Told of every change (document, offset, old text, new text) while an undoable command records it. */
        @Volatile @JvmStatic var changeObserver: ((DocumentImpl, Int, String, String) -> Unit)? = null
    }
}

/**
 * A range that follows edits: text inserted before it shifts it, inside it grows it, at its end is left out
 * (at either end a greedy side takes it in); a change that covers one of its ends makes it invalid.
 */
open class RangeMarkerImpl(private val document: DocumentImpl, start: Int, end: Int) : UserDataHolderBase(), RangeMarker {
    @Volatile private var start = start
    @Volatile private var end = end
    @Volatile private var valid = true
    @Volatile private var greedyToLeft = false
    @Volatile private var greedyToRight = false

    init {
        document.markers.add(this)
    }

    override fun isGreedyToLeft(): Boolean = greedyToLeft
    override fun setGreedyToLeft(greedy: Boolean) { greedyToLeft = greedy }
    override fun isGreedyToRight(): Boolean = greedyToRight
    override fun setGreedyToRight(greedy: Boolean) { greedyToRight = greedy }

    override fun getDocument(): DocumentImpl = document
    override fun getStartOffset(): Int = start
    override fun getEndOffset(): Int = end
    override fun isValid(): Boolean = valid

    override fun dispose() {
        valid = false
        document.markers.remove(this)
    }

    internal open fun documentChanged(offset: Int, oldLength: Int, newLength: Int) {
        val changeEnd = offset + oldLength
        val delta = newLength - oldLength
        when {
            oldLength == 0 && offset == start && greedyToLeft -> end += delta
            oldLength == 0 && offset == end && greedyToRight -> end += delta
            changeEnd <= start && !(oldLength > 0 && offset == start) -> { start += delta; end += delta }
            offset >= end && !(offset == start && start == end) -> Unit
            offset >= start && changeEnd <= end -> end += delta
            else -> dispose()
        }
    }
}
