/*
 * Tests ComparisonOperator: the text that its main method prints, and how operators render a field
 * and a value as SQL text.
 */
package com.jalrevio.framework.sql.db.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ComparisonOperatorTest {

	@Test
	void mainPrintsTheEqualOperator() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so a failing main cannot
		// leave the redirect in place for other tests.
		System.setOut(new PrintStream(printed));
		try {
			ComparisonOperator.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("eq", printed.toString().trim());
	}

	@Test
	void textIsQuotedWithQuotesDoubledAndNumbersStayBare() {
		// A quote inside text is doubled, as SQL string literals require: O'Neil becomes
		// 'O''Neil'.
		assertEquals("f = 'O''Neil'", ComparisonOperator.EQUAL_TO.format("f", "O'Neil"));
		// bw appends % for a LIKE prefix match, and the quote is still doubled.
		assertEquals("f LIKE 'O''Neil%'", ComparisonOperator.get("bw").format("f", "O'Neil"));
		assertEquals("f != 'x'", ComparisonOperator.get("ne").format("f", "x"));
		// Numbers stay bare, with no digit grouping, as 12345 shows.
		assertEquals("f>=12345", ComparisonOperator.get("ge").format("f", 12345));
		assertEquals("f = true", ComparisonOperator.EQUAL_TO.format("f", true));
		// With the "in" code, an empty value renders as IS NULL.
		assertEquals("f IS NULL", ComparisonOperator.get("in").format("f", ""));
		// An unknown code throws instead of returning null.
		assertThrows(IllegalStateException.class, () -> ComparisonOperator.get("zz"));
	}
}
