/*
 * Tests TransactionLoggerPlugin over a real TransactionLoggerConfig, activated on a mocked stored
 * configuration that starts enabled with threshold 50 and empty lists. The bundle context's
 * registerService returns one shared mock registration. So the counts of registerService and
 * unregister over a whole test show when the listener was started and stopped. Each test posts
 * forms through configure, then checks the refusal responses, the values the config holds
 * afterwards and those counts.
 */
package com.valbevan.fusionreactor.plugin.transactionlogger.internal;

import static com.valbevan.fusionreactor.plugin.transactionlogger.internal.TransactionLoggerConfigTest.activate;
import static com.valbevan.fusionreactor.plugin.transactionlogger.internal.TransactionLoggerConfigTest.configuration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationResponse;
import com.valbevan.fusionreactor.plugin.transactionlogger.Constants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

public class TransactionLoggerPluginTest {
	private final BundleContext bundleContext = mock(BundleContext.class);
	/**
	 * One registration shared by every registerService call, so its unregister count adds up over
	 * the test.
	 */
	private final ServiceRegistration<ITransactionLifecycleListener> registration = mock(ServiceRegistration.class);
	/**
	 * Set by plugin and read after configure to see what was stored.
	 */
	private TransactionLoggerConfig config;

	/** A plug-in whose stored settings are enabled, so its listener is registered on activation. */
	private TransactionLoggerPlugin plugin(Configuration stored) throws IOException {
		// The old configuration is empty, so nothing is moved.
		config = activate(stored, configuration(null));
		ComponentContext componentContext = mock(ComponentContext.class);
		when(componentContext.getBundleContext()).thenReturn(bundleContext);
		when(bundleContext.registerService(eq(ITransactionLifecycleListener.class), any(ITransactionLifecycleListener.class), any()))
				.thenReturn(registration);
		TransactionLoggerPlugin plugin = new TransactionLoggerPlugin();
		// Both references are bound before activate, which registers the listener when the stored
		// settings are enabled.
		plugin.bindLoggerConfig(config);
		plugin.bindLogService(mock(LogService.class));
		plugin.activate(componentContext);
		return plugin;
	}

	private static Configuration enabled() throws IOException {
		return configuration(null, Constants.ENABLED, "true", Constants.RUNTIME_THRESHOLD, "50",
				Constants.WHITELIST_INPUT, "", Constants.BLACKLIST_INPUT, "");
	}

	/**
	 * Posted values keyed as on the form. Every key is present, even when its value is empty.
	 */
	private static Map<String, String> form(String enabled, String threshold, String whitelist, String blacklist) {
		Map<String, String> form = new HashMap<>();
		form.put(Constants.ENABLED, enabled);
		form.put(Constants.RUNTIME_THRESHOLD, threshold);
		form.put(Constants.WHITELIST_INPUT, whitelist);
		form.put(Constants.BLACKLIST_INPUT, blacklist);
		return form;
	}

	private void assertRegistered(int times) {
		// Counts registrations since the plug-in was made, including the one at activation.
		verify(bundleContext, times(times)).registerService(eq(ITransactionLifecycleListener.class), any(ITransactionLifecycleListener.class), any());
	}

	@Test
	public void refusesAThresholdThatIsNotAWholeNumberFrom0To100000() throws IOException {
		TransactionLoggerPlugin plugin = plugin(enabled());
		// These are not a number, not whole, empty, below 0 and above 100000, and each must give
		// exactly one response.
		for (String bad : Arrays.asList("abc", "1.5", "", "-1", "100001")) {
			List<?> responses = plugin.configure(form("false", bad, "", ""));
			assertEquals(bad, 1, responses.size());
		}
		// Refused forms change nothing, though each posted false. The config is still enabled, the
		// threshold is still 50, and the listener was neither stopped nor started again.
		assertTrue(config.isActive());
		assertEquals(50L, config.getThreshold());
		verify(registration, never()).unregister();
		assertRegistered(1);

		// Both bounds are accepted, the second after its spaces are trimmed.
		for (String good : Arrays.asList("0", " 100000 ")) {
			assertTrue(good, plugin.configure(form("true", good, "", "")).isEmpty());
			assertEquals(Long.parseLong(good.trim()), config.getThreshold());
		}
		// Each accepted form with enabled true registers the listener again: 1 at activation plus
		// 2 makes 3.
		assertRegistered(3);
	}

	@Test
	public void trimsListEntriesAndDropsTrailingEmptyOnes() throws IOException {
		// Spaces around entries are removed, and trailing empty entries are dropped, so "
		// MongoDB:find,," gives one entry.
		plugin(enabled()).configure(form("true", "10", " WebRequest , JDBCRequest ,", " MongoDB:find,,"));
		assertEquals(Arrays.asList("WebRequest", "JDBCRequest"), config.getWhiteList());
		assertEquals(Arrays.asList("MongoDB:find"), config.getBlackList());
	}

	@Test
	public void reportsAFailedUpdateAndStillStartsOrStopsTheListener() throws IOException {
		Configuration stored = enabled();
		TransactionLoggerPlugin plugin = plugin(stored);
		// From here on, every update of the stored configuration fails.
		doThrow(new IOException("disk full")).when(stored).update(any());

		List<?> responses = plugin.configure(form("true", "10", "", ""));
		// The failure is reported as a response, yet the listener is still registered again with
		// the posted settings.
		assertEquals("Failed to update configuration", ((UxPluginConfigurationResponse) responses.get(0)).title);
		assertRegistered(2);

		plugin.configure(form("false", "10", "", ""));
		// Two unregisters in all over the two posts, matching the two registrations made by then.
		verify(registration, times(2)).unregister();
	}

	@Test
	public void deactivationUnregistersTheListener() throws IOException {
		// Deactivation must end the registration made at activation.
		plugin(enabled()).deactivate(mock(ComponentContext.class));
		verify(registration).unregister();
	}
}
