/*
 * Checks CopyLogic.parse. The first test covers every reverse-mark spelling, several separators
 * and surrounding spaces on accepted lines. The second has one rejected line per rule: a
 * three-digit number, no amount, no number, a mark first, a non-digit amount, a mark last and a
 * zero amount; the blank line is simply skipped.
 */
package com.synerel.two_d_online

import com.synerel.two_d_online.utils.CopyLogic
import org.junit.Assert.assertEquals
import org.junit.Test

class CopyLogicTest {

    @Test
    fun parsesNumbersAmountsAndReverseMarks() {
        val result = CopyLogic.parse("12 500\n12/34/56 1000\n 12R 500 \n45(r)=200\n67အာ 300\n11® 100\n")
        assertEquals(listOf("12 500", "12/34/56 1000", "12R 500", "45(r)=200", "67အာ 300", "11® 100"), result.successfulItems)
        assertEquals(listOf("12:500", "12:1000", "34:1000", "56:1000", "12:500", "21:500", "45:200", "54:200", "67:300", "76:300", "11:100"),
            result.rawItems.map { "${it.number}:${it.amount}" })
        // Index 5 is 21, the reversed twin, and it keeps the line it came from.
        assertEquals("12R 500", result.rawItems[5].originalText)
    }

    @Test
    fun everyOtherLineIsInvalid() {
        val result = CopyLogic.parse("123 500\n12\n500\nR12 500\n12 abc\n12 500 R\n12 0\n\n34 200")
        assertEquals(listOf("123 500", "12", "500", "R12 500", "12 abc", "12 500 R", "12 0"), result.invalidLines)
        assertEquals(listOf("34 200"), result.successfulItems)
    }
}
