/*
 * Starts the host jar as a separate JVM with the bundle and a data folder inside a fresh temporary
 * folder. It writes commands to the host's standard input, then reads back what the host printed
 * and the transaction log it wrote. Closing standard input ends the host's command loop, and the
 * test waits for the process to exit before reading, so the output and the log are complete. A
 * test that runs the host twice shares one data folder, which is how restarts and stored settings
 * are checked.
 */
package com.valbevan.fusionreactor.plugin.transactionlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the built bundle in the host stand-in from stubs/, as a user would: commands on standard
 * input, then the printed output and the transaction log read back.
 */
public class TransactionLoggerHostIT {
	/**
	 * Set by the build. If the property is missing this is null, and starting the process then
	 * fails with a NullPointerException.
	 */
	private static final String BUNDLE_JAR = System.getProperty("bundle.jar");
	/**
	 * settings must come before any set, since set only changes fields of the form last shown. The
	 * extra spaces are on purpose: the host splits a line into at most three words on single
	 * spaces, so "set fr.translogger.threshold  20 " posts " 20 ", which must be stored as 20.
	 */
	private static final List<String> SAVE = Arrays.asList("settings", "set fr.translogger.enabled true",
			"set fr.translogger.threshold  20 ", "set fr.translogger.whitelist_input  WebRequest , JDBCRequest ",
			"set fr.translogger.blacklist_input webrequest:post", "save");

	/**
	 * A new folder for each test, removed afterwards, so every test begins with a first start
	 * unless it runs the host twice itself.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private String run(List<String> commands) throws Exception {
		File output = new File(folder.getRoot(), "output.txt");
		// Uses the same java as the test JVM. Standard error joins standard output, and both go to
		// a file rather than a pipe, so the child cannot stall on a full pipe that nobody reads.
		Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", System.getProperty("host.jar"),
				BUNDLE_JAR, new File(folder.getRoot(), "data").getPath()).redirectErrorStream(true).redirectOutput(output).start();
		// Closing the writer at the end of the block ends the host's standard input, so its
		// command loop stops even without quit.
		try (Writer in = new OutputStreamWriter(host.getOutputStream(), StandardCharsets.UTF_8)) {
			for (String command : commands) {
				in.write(command + "\n");
			}
		}
		// A host that has not exited within 60 seconds fails the test instead of hanging it.
		assertTrue("host stopped", host.waitFor(60, TimeUnit.SECONDS));
		return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
	}

	/** Asserts that the settings form shown holds each key (less its prefix) with its value. */
	private static void assertShows(String out, String... keysAndValues) {
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// The trailing newline makes the value match exactly: an empty value must be followed
			// directly by the line end, and 20 would not match a shown 200. An odd number of
			// arguments throws ArrayIndexOutOfBoundsException.
			assertTrue(out, out.contains("[fr.translogger." + keysAndValues[i] + "] = " + keysAndValues[i + 1] + "\n"));
		}
	}

	private List<String> transactionLog() throws IOException {
		Path log = folder.getRoot().toPath().resolve("data/logs/transaction.log");
		// No log file means nothing was logged, which a test may expect, so this gives an empty
		// list instead of failing.
		return log.toFile().exists() ? Files.readAllLines(log) : new ArrayList<String>();
	}

	@Test
	public void firstStartActivatesBothComponentsAndShowsTheDefaults() throws Exception {
		String out = run(Arrays.asList("settings"));
		// Both components must report activation in the printed log before the form is checked.
		assertTrue(out, out.contains("Config: Activated") && out.contains("Plugin: Activated"));
		assertShows(out, "enabled", "false", "threshold", "100", "whitelist_input", "", "blacklist_input", "");
	}

	@Test
	public void saveKeepsTheTrimmedSettings() throws Exception {
		List<String> commands = new ArrayList<>(SAVE);
		commands.add("settings");
		String out = run(commands);
		assertTrue(out, out.contains("Settings saved."));
		// Only the form shown after the save is checked, because the first settings output still
		// holds the defaults. The contains check above keeps indexOf from giving -1.
		assertShows(out.substring(out.indexOf("Settings saved.")), "enabled", "true", "threshold", "20",
				"whitelist_input", "WebRequest,JDBCRequest", "blacklist_input", "webrequest:post");
	}

	@Test
	public void aBadThresholdIsRefusedAndChangesNothing() throws Exception {
		// enabled is set to true on the form, but neither save is accepted, so the final form must
		// still show the stored false: a refused save stores no field at all. 100001 is one above
		// the upper bound.
		String out = run(Arrays.asList("settings", "set fr.translogger.enabled true", "set fr.translogger.threshold abc", "save",
				"set fr.translogger.threshold 100001", "save", "settings"));
		assertTrue(out, out.contains("Runtime Threshold Error: Threshold must be a whole number"));
		assertTrue(out, out.contains("Runtime Threshold out of bounds: Threshold must be in the range: 0 - 100000."));
		assertFalse(out, out.contains("Settings saved."));
		// Cut at the second refusal, so only the last settings form is checked.
		assertShows(out.substring(out.indexOf("out of bounds")), "threshold", "100", "enabled", "false");
	}

	@Test
	public void logsExactlyTheTransactionsThatPassTheThresholdAndLists() throws Exception {
		List<String> commands = new ArrayList<>(SAVE);
		// With threshold 20, whitelist WebRequest and JDBCRequest, and blacklist webrequest:post,
		// GET 50 is logged. The select at 20 is logged because the threshold is inclusive. POST 80
		// is dropped by the blacklist despite its case, HttpClient is not on the whitelist, and
		// GET 19 is below the threshold, which leaves two lines.
		commands.addAll(Arrays.asList("txn shop WebRequest:GET 50 /cart?item=1", "txn parent=1 shop JDBCRequest:select 20 select * from items",
				"txn shop WebRequest:POST 80 /pay", "txn shop HttpClient 90 /remote", "txn shop WebRequest:GET 19 /fast"));
		run(commands);
		List<String> log = transactionLog();
		assertEquals(log.toString(), 2, log.size());
		// The date and time with milliseconds and the application name come from the host's log
		// header. The next three fields are checked only as numbers, except the fixed 5.
		String stamp = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} shop \\d+ 5 \\d+ ";
		// Duration 50, transaction 1, first WebRequest, no parent, then the flavour, the
		// description with its query put back after ?, and the subflavour.
		assertTrue(log.get(0), log.get(0).matches(stamp + "50 1 1 \"\" \"\" WebRequest \"/cart\\?item=1\" GET"));
		// Duration 20, transaction 2, first JDBCRequest, parent transaction 1 with its per-flavour
		// id 1.
		assertTrue(log.get(1), log.get(1).matches(stamp + "20 2 1 1 1 JDBCRequest \"select \\* from items\" select"));
	}

	@Test
	public void aRestartKeepsTheSettingsAndLogsAtOnceUntilDisabled() throws Exception {
		// The first run stores the settings in the shared data folder.
		run(SAVE);
		// The first transaction comes before any settings command, so it is logged only if the
		// stored settings enabled the listener at start. After disabling and saving, /stopped must
		// not be logged.
		String out = run(Arrays.asList("txn shop WebRequest:GET 30 /kept", "settings", "set fr.translogger.enabled false", "save",
				"txn shop WebRequest:GET 30 /stopped"));
		assertShows(out, "threshold", "20");
		List<String> log = transactionLog();
		assertEquals(log.toString(), 1, log.size());
		assertTrue(log.get(0), log.get(0).contains("\"/kept\""));
	}

	@Test
	public void anUpgradeMovesTheSettingsStoredUnderTheOldPid() throws Exception {
		// A first run with no other commands creates the stored configuration files under the data
		// folder.
		run(Arrays.asList("quit"));
		Path newConfig;
		try (Stream<Path> files = Files.walk(folder.getRoot().toPath())) {
			// get throws NoSuchElementException if no such file was written, which fails the test.
			newConfig = files.filter(p -> p.endsWith("NewTransactionLoggerConfig.config")).findFirst().get();
		}
		Path oldConfig = newConfig.resolveSibling("TransactionLoggerConfig.config");
		// Written in the key="value" form of the stored files. The bundle location is the absolute
		// file URI under which the host installs the bundle, so the old settings count as bound to
		// this bundle.
		Files.write(oldConfig, Arrays.asList("service.pid=\"com.valbevan.fusionreactor.plugin.transactionlogger.TransactionLoggerConfig\"",
				"service.bundleLocation=\"" + new File(BUNDLE_JAR).getAbsoluteFile().toURI() + "\"",
				"fr.translogger.enabled=\"true\"", "fr.translogger.threshold=\"7\"", "fr.translogger.whitelist_input=\"HttpClient\""));
		String out = run(Arrays.asList("settings"));
		// The new configuration must take the old values, and the old file must be gone.
		assertShows(out, "enabled", "true", "threshold", "7", "whitelist_input", "HttpClient");
		assertFalse(oldConfig.toFile().exists());
	}
}
