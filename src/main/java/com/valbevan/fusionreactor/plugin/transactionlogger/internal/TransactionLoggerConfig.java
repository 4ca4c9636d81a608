/*
 * Provides the plugin's settings as an OSGi service. On activation it records the server start
 * time and gets the Configuration stored under NEW_PID. If the OLD_PID configuration has a bundle
 * location, its properties are copied into the new one; the old one is then deleted. Defaults are
 * written if the new configuration has no properties. The getters read and parse that dictionary
 * on every call, so values passed to update show up on the next read.
 */
package com.valbevan.fusionreactor.plugin.transactionlogger.internal;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.transactionlogger.Constants;
import com.valbevan.fusionreactor.plugin.transactionlogger.ITransactionLoggerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * IGNORE stops Configuration Admin from supplying this component's properties; the component
 * fetches its own Configuration through confAdmin instead. Immediate activation runs that setup as
 * soon as all three mandatory references are bound.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ITransactionLoggerConfig.class)

public class TransactionLoggerConfig implements ITransactionLoggerConfig {
	public static final String OLD_PID = "com.valbevan.fusionreactor.plugin.transactionlogger.TransactionLoggerConfig";
	public static final String NEW_PID = "com/valbevan/fusionreactor/plugin/transactionlogger/NewTransactionLoggerConfig";

    @Reference(cardinality= ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration frConfig;
    @Reference(cardinality= ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin confAdmin;

	private Configuration config;

    @Reference(cardinality=ReferenceCardinality.MANDATORY_UNARY)
	private LogService logService;

	private long startTime;

	@Activate
	protected void activate(ComponentContext componentContext) {
		startTime = frConfig.getLongValue("server.start.time");
		try {
			config = loadConfig();
			init();
			logService.log(LogService.LOG_INFO, "Config: Activated");
		} catch (Exception e) {
			logService.log(LogService.LOG_ERROR, "Config: Startup exception", e);
		}
	}

	private Configuration loadConfig() {
		try {
			Configuration oldConfig = confAdmin.getConfiguration(OLD_PID, null);
			Configuration newConfig = confAdmin.getConfiguration(NEW_PID, null);
			// Migration runs only when the old configuration reports a bundle location; an old
			// configuration just created by the null-location call above reports none.
			if(oldConfig.getBundleLocation() != null) {
				migrateConfig(oldConfig, newConfig);
			}
			oldConfig.delete();
			return newConfig;
		} catch (IOException e) {
			logService.log(LogService.LOG_ERROR, "Error occurred when loading configuration.", e);
			return null;
		}
	}

	private void migrateConfig(Configuration oldConfig, Configuration newConfig) {
		Dictionary<String, Object> oldConfigProperties = oldConfig.getProperties();
		Dictionary<String, Object> newConfigProperties = newConfig.getProperties();
		if(newConfigProperties == null) {
			newConfigProperties = new Hashtable<>();
		}
		// Old values overwrite any entry with the same key already in the new dictionary.
		Enumeration<String> keys = oldConfigProperties.keys();
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			newConfigProperties.put(key, oldConfigProperties.get(key));
		}
		// The copied service.pid holds the old PID, so it is removed before the dictionary is
		// stored under the new configuration.
		newConfigProperties.remove("service.pid");
		try {
			newConfig.update(newConfigProperties);
		} catch (IOException e) {
			// ignore for now.
		}
	}

	@Modified
	protected void modified(ComponentContext context) {

	}

	@Deactivate
	protected void deactivate(ComponentContext componentContext) {
		logService.log(LogService.LOG_INFO, "Config: Deactivated");
	}

	private void init() {
		// Null properties mean the configuration has never been updated; stored values that
		// already exist are left untouched.
		if (config.getProperties() == null) {
			setupDefaultConfig();
		}
		logService.log(LogService.LOG_INFO, "Config: Initial Config Complete");
	}

	private void setupDefaultConfig() {
		Dictionary<String, String> defaultConfig = new Hashtable<>();
		defaultConfig.put(Constants.ENABLED, Constants.DEFAULT_ENABLED);
		defaultConfig.put(Constants.RUNTIME_THRESHOLD, Constants.DEFAULT_RUNTIME_THRESHOLD);
		defaultConfig.put(Constants.WHITELIST_INPUT, Constants.DEFAULT_WHITELIST_INPUT);
		defaultConfig.put(Constants.BLACKLIST_INPUT, Constants.DEFAULT_BLACKLIST_INPUT);

		try {
			config.update(defaultConfig);
		} catch (IOException e) {
			logService.log(LogService.LOG_ERROR, "Config: Error loading initial configuration", e);
		}
	}

	private List<String> createFilterList(String inputList) {
		// Splits on commas without trimming, so "WebRequest, JDBCRequest" yields " JDBCRequest"
		// with a leading space, which an exact case-insensitive match will not equal. Null or
		// empty input gives an empty list, meaning no filter.
		if (inputList == null || inputList.isEmpty()) {
			return new ArrayList<String>();
		}
		return Arrays.asList(inputList.split(","));
	}

	/**
	 * Returns null for a missing key and otherwise the value's string form, so values that are not
	 * strings can still be read.
	 */
	protected String getConfigString(String key) {
		Object o = config.getProperties().get(key);
		if (o == null) {
			return null;
		}
		return String.valueOf(o);
	}

	@Override
	public boolean isActive() {
		// Boolean.valueOf yields true only for "true" in any case; null or any other text reads as
		// disabled.
		return Boolean.valueOf(getConfigString(Constants.ENABLED));
	}

	@Override
	public long getThreshold() {
		// Long.valueOf throws NumberFormatException when the key is missing or the value is not a
		// whole number, e.g. "100ms".
		return Long.valueOf(getConfigString(Constants.RUNTIME_THRESHOLD));
	}

    @Override
    public long getStartTime() {
        return startTime;
    }

	@Override
	public List<String> getWhiteList() {
		return createFilterList(getConfigString(Constants.WHITELIST_INPUT));
	}

	@Override
	public List<String> getBlackList() {
		return createFilterList(getConfigString(Constants.BLACKLIST_INPUT));
	}

	@Override
	public void update(Dictionary<String, String> values) throws IOException {
		// Configuration.update replaces the whole property set, so any key left out of values is
		// dropped and its getter then sees null.
		config.update(values);
	}

	protected void bindFrConfig(IConfiguration frConfig) {
		this.frConfig = frConfig;
	}

	/**
	 * Clears the field only when the departing service is the one held, so a replacement bound
	 * before the old one is unbound stays in place.
	 */
	protected void unbindFrConfig(IConfiguration configuration) {
		if (frConfig == configuration) {
			frConfig = null;
		}
	}

	protected void bindConfAdmin(ConfigurationAdmin confAdmin) {
		this.confAdmin = confAdmin;
	}

	protected void unbindConfAdmin(ConfigurationAdmin admin) {
		if (confAdmin == admin) {
			confAdmin = null;
		}
	}

	protected void bindLogService(LogService logService) {
		this.logService = logService;
	}

	protected void unbindLogService(LogService service) {
		if (logService == service) {
			logService = null;
		}
	}
}
