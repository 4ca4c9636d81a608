package host;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.CompleteTransactionFlavor;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.cfg.HTMLConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;

/**
 * Stand-in for the monitoring host, which cannot be had here. It runs the plug-in bundle in Apache
 * Felix with Declarative Services, Configuration Admin and Log, hands it the host's services, shows
 * and posts its settings form, and feeds it finished transactions, as the commands read from
 * standard input say.
 */
public final class Host {
	private static final String USAGE = "Commands: settings | set KEY VALUE | save"
			+ " | txn [parent=ID] APP FLAVOR[:SUBFLAVOR] DURATION_MS [DESCRIPTION[?QUERY]] | quit";
	private static final String API_PACKAGES = "com.valbevan.apm.transit.api,com.valbevan.apm.transit.txn,"
			+ "com.valbevan.fusionreactor.toolkit,com.valbevan.fusionreactor.config.osgi,com.valbevan.fusionreactor.capi.log,"
			+ "com.valbevan.fusionreactor.osgi.pluginservice,com.valbevan.fusionreactor.plugin,com.valbevan.fusionreactor.plugin.cfg,"
			+ "com.valbevan.fusionreactor.plugin.template.page.controls,com.valbevan.fusionreactor.plugin.template.sections.form.fields";

	private final long started = System.currentTimeMillis();
	private final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());
	private final BundleContext context;
	private final File dataDir;
	/** Each plug-in's form as last shown: the field keys with their values. */
	private final Map<IPlugin, Map<String, String>> forms = new LinkedHashMap<>();
	private final Set<IPlugin> initialised = new HashSet<>();
	private final Map<Long, BaseTransaction> transactions = new HashMap<>();
	private final Map<String, Long> flavourIds = new HashMap<>();

	private Host(BundleContext context, File dataDir) {
		this.context = context;
		this.dataDir = dataDir;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: java -jar host-stubs-1.0.jar BUNDLE_JAR [DATA_DIR]");
			System.exit(2);
		}
		File dataDir = new File(args.length > 1 ? args[1] : "host-data");
		Map<String, String> properties = new HashMap<>();
		properties.put(Constants.FRAMEWORK_STORAGE, new File(dataDir, "felix-cache").getPath());
		properties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
				"org.osgi.service.log;version=1.5.0,org.osgi.service.cm;version=1.6.1," + API_PACKAGES);
		properties.put("org.osgi.service.log.admin.loglevel", "INFO");
		// Keeps every entry of the start, which is printed once the log can be read.
		properties.put("org.apache.felix.log.maxSize", "1000");
		Framework framework = new FrameworkFactory().newFramework(properties);
		framework.init();
		Host host = new Host(framework.getBundleContext(), dataDir);
		host.registerServices();
		framework.start();
		host.startBundles(new File(args[0]));
		System.out.println(USAGE);
		host.readCommands(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
		framework.stop();
		framework.waitForStop(0);
	}

	private void registerServices() {
		context.registerService(IConfiguration.class, key -> {
			if ("server.start.time".equals(key)) {
				return started;
			}
			throw new IllegalArgumentException("No host value " + key);
		}, null);
		context.registerService(IFusionLoggerService.class, (logName, withHeader, logContext, message, error, applicationName, timestamp) ->
				append(logName, withHeader ? dateFormat.format(Instant.ofEpochMilli(timestamp)) + " " + applicationName + " " + message : message), null);
	}

	private synchronized void append(String logName, String line) {
		File log = new File(dataDir, "logs/" + logName + ".log");
		log.getParentFile().mkdirs();
		try {
			Files.write(log.toPath(), Collections.singletonList(line), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Installs, on the first run, the Felix bundles beside this jar and the plug-in, starts them,
	 * and prints the log from then on.
	 */
	private void startBundles(File plugin) throws Exception {
		File[] jars = new File(new File(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "bundles").listFiles();
		Arrays.sort(jars);
		List<File> all = new ArrayList<>(Arrays.asList(jars));
		all.add(plugin);
		List<Bundle> bundles = new ArrayList<>();
		for (File jar : all) {
			String location = jar.getAbsoluteFile().toURI().toString();
			Bundle bundle = context.getBundle(location);
			bundles.add(bundle != null ? bundle : context.installBundle(location));
		}
		for (Bundle bundle : bundles) {
			bundle.start();
		}
		LogReaderService reader = context.getService(context.getServiceReference(LogReaderService.class));
		List<LogEntry> earlier = Collections.list(reader.getLog());
		Collections.reverse(earlier);
		LogListener printer = entry -> System.out.println("[" + entry.getLogLevel() + "] " + entry.getBundle().getSymbolicName()
				+ ": " + entry.getMessage() + (entry.getException() == null ? "" : " " + entry.getException()));
		earlier.forEach(printer::logged);
		reader.addLogListener(printer);
	}

	private void readCommands(BufferedReader in) throws IOException {
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
			String[] words = line.split(" ", 3);
			try {
				if (words[0].equals("settings")) {
					settings();
				} else if (words[0].equals("set")) {
					set(words[1], words.length > 2 ? words[2] : "");
				} else if (words[0].equals("save")) {
					save();
				} else if (words[0].equals("txn")) {
					transaction(line.substring(3).trim());
				} else if (!line.trim().isEmpty()) {
					System.out.println(USAGE);
				}
			} catch (InvalidSyntaxException | RuntimeException e) {
				System.out.println(e + "\n" + USAGE);
			}
		}
	}

	private void settings() throws InvalidSyntaxException {
		forms.clear();
		for (ServiceReference<IPluginService> reference : context.getServiceReferences(IPluginService.class, null)) {
			IPlugin plugin = context.getService(reference).getPlugin();
			if (initialised.add(plugin)) {
				plugin.init(new IPluginPlatform() {
				});
			}
			forms.put(plugin, new LinkedHashMap<String, String>());
		}
		if (forms.isEmpty()) {
			System.out.println("No plug-in is active.");
		}
		for (Map.Entry<IPlugin, Map<String, String>> form : forms.entrySet()) {
			for (Object o : form.getKey().getUxPluginConfigurationElements()) {
				UxPluginConfigurationElement element = (UxPluginConfigurationElement) o;
				if (element instanceof HTMLConfigurationElement) {
					System.out.println("  " + ((HTMLConfigurationElement) element).html);
				} else {
					form.getValue().put(element.key, element.value);
					System.out.println(element.label + " [" + element.key + "] = " + element.value);
					System.out.println("    " + element.description);
				}
			}
		}
	}

	private void set(String key, String value) {
		for (Map<String, String> form : forms.values()) {
			if (form.containsKey(key)) {
				form.put(key, value);
				System.out.println(key + " = " + value);
				return;
			}
		}
		System.out.println("No field " + key + " on the form shown; show it with settings.");
	}

	private void save() {
		if (forms.isEmpty()) {
			System.out.println("No form shown; show it with settings.");
		}
		for (Map.Entry<IPlugin, Map<String, String>> form : forms.entrySet()) {
			List<?> responses = form.getKey().configure(new HashMap<>(form.getValue()));
			for (Object o : responses) {
				UxPluginConfigurationResponse response = (UxPluginConfigurationResponse) o;
				System.out.println(response.title + ": " + response.message);
			}
			if (responses.isEmpty()) {
				System.out.println("Settings saved.");
			}
		}
	}

	/**
	 * Makes a transaction that has just finished and hands it to every lifecycle listener.
	 */
	private void transaction(String arguments) throws InvalidSyntaxException {
		BaseTransaction parent = null;
		if (arguments.startsWith("parent=")) {
			String[] split = arguments.split(" ", 2);
			parent = transactions.get(Long.valueOf(split[0].substring("parent=".length())));
			if (parent == null) {
				throw new IllegalArgumentException("No transaction " + split[0]);
			}
			arguments = split.length > 1 ? split[1] : "";
		}
		String[] words = arguments.split(" ", 4);
		String[] flavour = words[1].split(":", 2);
		long duration = Long.parseLong(words[2]);
		String description = words.length > 3 ? words[3] : null;
		Map<String, Object> properties = new HashMap<>();
		int query = description == null ? -1 : description.indexOf('?');
		if (query >= 0) {
			properties.put("QueryString", description.substring(query + 1));
			description = description.substring(0, query);
		}
		long id = transactions.size() + 1;
		long end = System.currentTimeMillis();
		BaseTransaction transaction = new BaseTransaction(id, flavourIds.merge(flavour[0], 1L, Long::sum), parent, words[0],
				new CompleteTransactionFlavor(flavour[0], flavour.length > 1 ? flavour[1] : null), description, end - duration, end, properties);
		transactions.put(id, transaction);
		for (ServiceReference<ITransactionLifecycleListener> reference : context.getServiceReferences(ITransactionLifecycleListener.class, null)) {
			ITransactionLifecycleListener listener = context.getService(reference);
			if (listener != null) {
				listener.lifecycleStateWillChange(transaction, ETransactionStatus.RUNNING, ETransactionStatus.FINISHED);
				context.ungetService(reference);
			}
		}
		System.out.println("Transaction " + id);
	}
}
