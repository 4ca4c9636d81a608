/*
 * Tests TransactionLoggerConfig against mocked Configuration Admin objects. configuration builds a
 * Configuration whose update replaces what getProperties later gives. activate binds the host
 * start time, an admin that hands out the given configurations for the new and old pids, and a
 * mocked log, then activates the component. The tests check that defaults are written only into an
 * empty configuration, that old settings move to the new pid while the old configuration is
 * deleted, and how lists and the start time are read.
 */
package com.valbevan.fusionreactor.plugin.transactionlogger.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.valbevan.fusionreactor.plugin.transactionlogger.Constants;

import java.io.IOException;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

public class TransactionLoggerConfigTest {

	/** A stored configuration: update replaces its properties, as Configuration Admin does. */
	static Configuration configuration(String location, String... keysAndValues) throws IOException {
		Configuration configuration = mock(Configuration.class);
		Dictionary<String, Object> stored = new Hashtable<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			stored.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		// No pairs means a configuration that was never updated, which gives null properties. The
		// one-element array lets the answers below replace the stored dictionary.
		Dictionary<String, Object>[] properties = new Dictionary[] { keysAndValues.length == 0 ? null : stored };
		// Gives a copy each time, so a caller changing the returned dictionary does not change
		// what is stored. Because of the cast, update must be given a Hashtable, or a later
		// getProperties throws ClassCastException.
		when(configuration.getProperties()).thenAnswer(call -> properties[0] == null ? null : new Hashtable<>((Hashtable<String, Object>) properties[0]));
		// Keeps the dictionary passed to update itself as the new stored state.
		doAnswer(call -> properties[0] = call.getArgument(0)).when(configuration).update(any());
		// A null location means the configuration is bound to no bundle.
		when(configuration.getBundleLocation()).thenReturn(location);
		return configuration;
	}

	/**
	 * Binds all three references before calling activate. getConfiguration is stubbed only for a
	 * null location, so the component gets these mocks only when it asks with null; Mockito gives
	 * null for any other call.
	 */
	static TransactionLoggerConfig activate(Configuration newConfig, Configuration oldConfig) throws IOException {
		ConfigurationAdmin admin = mock(ConfigurationAdmin.class);
		when(admin.getConfiguration(TransactionLoggerConfig.NEW_PID, null)).thenReturn(newConfig);
		when(admin.getConfiguration(TransactionLoggerConfig.OLD_PID, null)).thenReturn(oldConfig);
		TransactionLoggerConfig config = new TransactionLoggerConfig();
		// Only server.start.time gives a value, 1234; any other key gives -1.
		config.bindFrConfig(key -> "server.start.time".equals(key) ? 1234L : -1L);
		config.bindConfAdmin(admin);
		config.bindLogService(mock(LogService.class));
		config.activate(mock(ComponentContext.class));
		return config;
	}

	@Test
	public void writesDefaultsOnlyWhereNoPropertiesExist() throws IOException {
		// With both configurations empty, the defaults are: not enabled, threshold 100 and empty
		// lists.
		TransactionLoggerConfig fresh = activate(configuration(null), configuration(null));
		assertFalse(fresh.isActive());
		assertEquals(100L, fresh.getThreshold());
		assertTrue(fresh.getWhiteList().isEmpty() && fresh.getBlackList().isEmpty());

		Configuration stored = configuration(null, Constants.ENABLED, "true", Constants.RUNTIME_THRESHOLD, "5");
		// Properties are already stored, so update must never be called, and the stored enabled
		// true and threshold 5 are read as they are.
		TransactionLoggerConfig kept = activate(stored, configuration(null));
		verify(stored, never()).update(any());
		assertTrue(kept.isActive());
		assertEquals(5L, kept.getThreshold());
	}

	@Test
	public void movesOldSettingsWithALocationToTheNewPid() throws IOException {
		Configuration newConfig = configuration(null, Constants.RUNTIME_THRESHOLD, "100", Constants.BLACKLIST_INPUT, "JDBCRequest");
		// The old configuration is bound to a bundle location and holds threshold 7 and a
		// whitelist. The new one holds threshold 100 and a blacklist.
		Configuration oldConfig = configuration("file:old.jar", "service.pid", TransactionLoggerConfig.OLD_PID,
				Constants.RUNTIME_THRESHOLD, "7", Constants.WHITELIST_INPUT, "WebRequest");
		TransactionLoggerConfig config = activate(newConfig, oldConfig);
		// Old values win where both have the key (7 over 100). A key that only the new
		// configuration has, the blacklist, is kept.
		assertEquals(7L, config.getThreshold());
		assertEquals(Arrays.asList("WebRequest"), config.getWhiteList());
		assertEquals(Arrays.asList("JDBCRequest"), config.getBlackList());
		// The old service.pid must not be copied into the new configuration.
		assertNull(newConfig.getProperties().get("service.pid"));
		verify(oldConfig).delete();

		Configuration unbound = configuration(null);
		Configuration untouched = configuration(null, Constants.RUNTIME_THRESHOLD, "100");
		// An old configuration with no location and no properties gives nothing to move, so the
		// new one is left as it is, yet the old one is still deleted.
		activate(untouched, unbound);
		verify(untouched, never()).update(any());
		verify(unbound).delete();
	}

	@Test
	public void splitsListsOnCommasAndKeepsTheHostStartTime() throws IOException {
		// Commas split the whitelist into two entries, keeping the subflavour after the colon. An
		// empty blacklist must give an empty list, not one empty entry.
		TransactionLoggerConfig config = activate(configuration(null, Constants.WHITELIST_INPUT, "WebRequest,JDBCRequest:select",
				Constants.BLACKLIST_INPUT, ""), configuration(null));
		assertEquals(Arrays.asList("WebRequest", "JDBCRequest:select"), config.getWhiteList());
		assertTrue(config.getBlackList().isEmpty());
		// 1234 is what the bound host configuration gives for server.start.time.
		assertEquals(1234L, config.getStartTime());
	}
}
