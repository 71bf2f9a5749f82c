/*
 * Splits pasted text into trimmed, non-blank lines and each line into tokens. A line is accepted
 * only when every token fits the bet grammar. parse sorts the lines into accepted and rejected
 * ones and expands each accepted line into ParsedItem records.
 */
package com.synerel.two_d_online.utils

import java.io.Serializable

/**
 * Serializable so a list of these can travel in an Intent extra; originalText keeps the whole line
 * each item came from.
 */
data class ParsedItem(val number: String, val amount: Int, val originalText: String) : Serializable

// Reads pasted bets: a line is one or more two-digit numbers and one amount ("12 500", "12/34/56 1000");
// a reverse mark after a number also bets the reversed number ("12R 500" -> 12 and 21).
object CopyLogic {

    /**
     * successfulItems and invalidLines hold trimmed line texts, and rawItems holds the expanded
     * items in input order.
     */
    class Result(val successfulItems: List<String>, val invalidLines: List<String>, val rawItems: List<ParsedItem>)

    private val reverseMark = Regex("\\(r\\)|[Rr®]|အာ")
    private val separator = Regex("[\\s/,.=*-]+")
    /**
     * Digit runs match first, so 123 stays one token. The final dot makes any other character a
     * one-character token, which parseLine then rejects.
     */
    private val token = Regex("\\d+|${reverseMark.pattern}|${separator.pattern}|.")

    fun parse(text: String): Result {
        val successfulItems = mutableListOf<String>()
        val invalidLines = mutableListOf<String>()
        val rawItems = mutableListOf<ParsedItem>()
        for (line in text.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val items = parseLine(line)
            if (items == null) invalidLines.add(line) else {
                successfulItems.add(line)
                rawItems.addAll(items)
            }
        }
        return Result(successfulItems, invalidLines, rawItems)
    }

    private fun parseLine(line: String): List<ParsedItem>? {
        val tokens = token.findAll(line).map { it.value }.toList()
        // tokens is never empty because the line is non-empty. The last token must be a positive
        // integer; zero, words and too-large numbers give null and reject the line.
        val amount = tokens.last().toIntOrNull()?.takeIf { it > 0 } ?: return null
        val numbers = mutableListOf<String>()
        val reversed = mutableSetOf<Int>()
        for (t in tokens.dropLast(1)) when {
            // Every digit run before the amount must be exactly two digits, so "123 500" fails.
            t[0].isDigit() -> if (t.length == 2) numbers.add(t) else return null
            // A mark applies to the number just before it, and a mark with no number before it
            // rejects the line; repeated marks are harmless because reversed is a set.
            t.matches(reverseMark) -> if (numbers.isEmpty()) return null else reversed.add(numbers.lastIndex)
            !t.matches(separator) -> return null
        }
        if (numbers.isEmpty()) return null
        // The reversed twin is added only when it differs: 12R gives 12 and 21, while 11R gives
        // only 11.
        return numbers.flatMapIndexed { i, n ->
            listOfNotNull(n, n.reversed().takeIf { i in reversed && it != n }).map { ParsedItem(it, amount, line) }
        }
    }
}
