/*
 * Shared constants: configuration keys with their string defaults, HTML help text for the
 * settings, and the tokens and limits used when a finished transaction is turned into one
 * space-separated log line.
 */
package com.valbevan.fusionreactor.plugin.transactionlogger;

public final class Constants {

	/**
	 * Passed as the first argument to the FusionReactor logger service for every transaction line.
	 */
	public static final String TRANS_LOG_PREFIX = "transaction";
	/**
	 * Written as the second field of each formatted line, right after the transaction start time.
	 */
	public static final String LOG_VERSION = "5";

	/**
	 * Keys of the stored configuration dictionary; they are written with the defaults below when
	 * no configuration exists, and the config getters read them.
	 */
	public static final String RUNTIME_THRESHOLD = "fr.translogger.threshold";
	public static final String ENABLED = "fr.translogger.enabled";
	public static final String WHITELIST_INPUT = "fr.translogger.whitelist_input";
	public static final String BLACKLIST_INPUT = "fr.translogger.blacklist_input";

	/**
	 * The defaults are strings because they are stored in the configuration dictionary. "false"
	 * leaves logging off, "100" is parsed by Long.valueOf, and blank lists log every type.
	 */
	public static final String DEFAULT_RUNTIME_THRESHOLD = "100";
	public static final String DEFAULT_WHITELIST_INPUT = "";
	public static final String DEFAULT_BLACKLIST_INPUT = "";
	public static final String DEFAULT_ENABLED = "false";

	public static final String DESC_RUNTIME = "The minimum duration (in ms) a transaction must have run for before it is logged. " +
			"Set to 0 to log all transactions.";
	public static final String DESC_WHITELIST = "A <b>comma seperated</b>, <b>case-insensitive</b> list of transaction types to log. " +
			"Default is blank which will log all transaction types which are not on the Blacklist, " +
			"and have been running longer than the configured runtime threshold." +
			"</br></br><b>See the description box on the page for a list of FusionReactor defined transaction types.</b>";
	public static final String DESC_BLACKLIST = "A <b>comma seperated</b>, <b>case-insensitive</b> list of transaction types <b>NOT</b> to log. " +
			"Default is blank which will not inhibit logging of any transaction types. " +
			"Any transaction type in the Blacklist will not be logged even if it is in the Whitelist." +
			"</br></br><b>See the info box on the page for a list of FusionReactor defined transaction types.</b>";

	public static final String INFO_LISTS = "The Whitelist & Blacklist are both" +
			" <b>case-insensitive</b>, <b>comma-separated</b> lists of transaction types. " +
			"The rules for filtering transactions are as follows: " +
			"</br></br><ul>" +
			"<li><b>Whitelist: </b>Any type in the whitelist will be logged. " +
			"Default is blank and will log any transaction type that is not found in the blacklist.</li>" +
			"<li><b>Blacklist: </b>Any type found in the blacklist will <b>NOT</b> be logged, " +
			"regardless of it also being in the whitelist.</li>" +
			"</ul></br><b>Example list format:</b> WebRequest,httpclient,jdbcRequest";

	public static final String INFO_TRANS_TYPES = "<b>FusionReactor defined transaction types:</b><ul>" +
			"<li>WebRequest</li>" +
			"<li>HttpClient</li>" +
			"<li>JDBCRequest</li>" +
			"<li>CFHTTP</li>" +
			"<li>MongoDB - <i>(All MongoDB transaction types)</i></li>" +
			"<li>MongoDB<b>:</b>&ltOperation Name&gt</li>" +
			"<ul><li>e.g. MongoDB<b>:</b>find - Will only filter MongoDB Find transactions.</li></ul>" +
			"<br/><p>" +
			"Subtype filtering is possible on all transaction types e.g. WebRequest:GET or JDBCRequest:select.";

	/**
	 * Two double-quote characters stand in for an absent parent id, subflavour or description, so
	 * that no field of the space-separated line is left empty.
	 */
	public static final String FORMAT_ESCAPED_DOUBLE_QUOTE = "\"\"";

	/**
	 * A description of 256 or more characters is cut to 255 and then gets "...", so a
	 * 300-character one becomes 258 characters.
	 */
	public static final int DESC_CHAR_LIMIT = 256;
	public static final int DESC_TRUNCATE_MAX = 255;

    public static final long RUNTIME_MIN = 0L;
    public static final long RUNTIME_MAX = 100000L;

    private Constants() {
	}
}
