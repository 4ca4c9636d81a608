/*
 * Tests TransactionLoggerListener directly, with a log callback that collects each message in
 * lines and a start time of 42. Each test transaction is a WebRequest with id 7, per-flavour id 3,
 * start 1000 and end 1000 plus the duration, so its duration is exactly the number given. The
 * tests cover which state changes and durations are logged, how whitelist and blacklist entries
 * match, the order of the logged fields and how the description is written.
 */
package com.valbevan.fusionreactor.plugin.transactionlogger.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.CompleteTransactionFlavor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TransactionLoggerListenerTest {
	/**
	 * Filled by every listener made in a test. logged clears it first, so each call gives only its
	 * own line.
	 */
	private final List<String> lines = new ArrayList<>();

	private TransactionLoggerListener listener(long threshold, List<String> whiteList, List<String> blackList) {
		// The application name and time passed to the log are ignored, and only the message text
		// is checked. 42 is the start time that appears as the third field of each line.
		return new TransactionLoggerListener((message, appName, time) -> lines.add(message), threshold, whiteList, blackList, 42L);
	}

	private static BaseTransaction transaction(BaseTransaction parent, String subFlavour, long duration, String description, String query) {
		Map<String, Object> properties = new HashMap<>();
		// QueryString is always present, holding null where no query is given.
		properties.put("QueryString", query);
		return new BaseTransaction(7, 3, parent, "app", new CompleteTransactionFlavor("WebRequest", subFlavour), description,
				1000, 1000 + duration, properties);
	}

	private String logged(BaseTransaction transaction) {
		lines.clear();
		listener(0, Collections.<String>emptyList(), Collections.<String>emptyList())
				.lifecycleStateWillChange(transaction, ETransactionStatus.RUNNING, ETransactionStatus.FINISHED);
		// Throws IndexOutOfBoundsException if nothing was logged, which fails the test.
		return lines.get(0);
	}

	@Test
	public void logsOnlyFinishedTransactionsAtOrAboveTheThreshold() {
		TransactionLoggerListener listener = listener(100, Collections.<String>emptyList(), Collections.<String>emptyList());
		// 99 ms is below 100, and the second call is a change from FINISHED to RUNNING. Only the
		// third, finishing at exactly 100, is logged, so the threshold is inclusive.
		listener.lifecycleStateWillChange(transaction(null, "GET", 99, "/short", null), ETransactionStatus.RUNNING, ETransactionStatus.FINISHED);
		listener.lifecycleStateWillChange(transaction(null, "GET", 100, "/running", null), ETransactionStatus.FINISHED, ETransactionStatus.RUNNING);
		listener.lifecycleStateWillChange(transaction(null, "GET", 100, "/ok", null), ETransactionStatus.RUNNING, ETransactionStatus.FINISHED);
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).contains("\"/ok\""));
	}

	@Test
	public void filtersOnFlavourOrFlavourAndSubflavourIgnoringCase() {
		List<String> none = Collections.emptyList();
		// Empty lists let every transaction through.
		assertTrue(listener(0, none, none).filterCheck("Anything", "x"));

		// An entry without a colon matches the flavour in any case. With a colon, both parts must
		// match, so SELECT passes and update does not; HttpClient is not listed at all.
		TransactionLoggerListener white = listener(0, Arrays.asList("webrequest", "JDBCREQUEST:select"), none);
		assertTrue(white.filterCheck("WebRequest", "POST"));
		assertTrue(white.filterCheck("JDBCRequest", "SELECT"));
		assertFalse(white.filterCheck("JDBCRequest", "update"));
		assertFalse(white.filterCheck("HttpClient", "GET"));

		TransactionLoggerListener black = listener(0, none, Arrays.asList("MongoDB"));
		assertFalse(black.filterCheck("mongodb", "find"));
		assertTrue(black.filterCheck("WebRequest", "GET"));

		TransactionLoggerListener both = listener(0, Arrays.asList("WebRequest"), Arrays.asList("webrequest:post"));
		// A blacklist entry wins over a matching whitelist entry.
		assertFalse(both.filterCheck("WebRequest", "POST"));
		assertTrue(both.filterCheck("WebRequest", "GET"));
	}

	@Test
	public void writesElevenFieldsWithParentIdsOrEmptyQuotes() {
		// A parent with id 5 and per-flavour id 2, whose ids fill the two parent fields.
		BaseTransaction parent = new BaseTransaction(5, 2, null, "app", new CompleteTransactionFlavor("WebRequest", "GET"), "/p",
				900, 1100, new HashMap<String, Object>());
		// The fields are: start 1000, 5, start time 42, duration 30, id 7, per-flavour id 3, the
		// two parent ids or empty quotes, flavour, quoted description and subflavour.
		assertEquals("1000 5 42 30 7 3 \"\" \"\" WebRequest \"/a\" GET", logged(transaction(null, "GET", 30, "/a", null)));
		// An empty subflavour is written as empty quotes.
		assertEquals("1000 5 42 30 7 3 5 2 WebRequest \"/a\" \"\"", logged(transaction(parent, "", 30, "/a", null)));
	}

	@Test
	public void quotesTheDescriptionWithItsQueryCutAndOnOneLine() {
		// The query is added after a ? only when the description has none. Line breaks become
		// single spaces, and CR LF counts as one break.
		assertTrue(logged(transaction(null, "GET", 1, "/app/page", "a=1")).contains(" \"/app/page?a=1\" "));
		assertTrue(logged(transaction(null, "GET", 1, "/app/page?b=2", "a=1")).contains(" \"/app/page?b=2\" "));
		assertTrue(logged(transaction(null, "GET", 1, "line1\r\nline2\nline3", null)).contains(" \"line1 line2 line3\" "));

		char[] longText = new char[250];
		Arrays.fill(longText, 'x');
		// Index 9 is the description, since neither the earlier fields nor the description hold a
		// space. 250 characters plus ?q=123 make 256, which are cut to 255 and ended with three
		// dots. With ?q=1, all 254 characters are kept.
		String cut = logged(transaction(null, "GET", 1, new String(longText), "q=123")).split(" ")[9];
		assertEquals('"' + new String(longText) + "?q=12...\"", cut);
		String kept = logged(transaction(null, "GET", 1, new String(longText), "q=1")).split(" ")[9];
		assertEquals('"' + new String(longText) + "?q=1\"", kept);
	}
}
