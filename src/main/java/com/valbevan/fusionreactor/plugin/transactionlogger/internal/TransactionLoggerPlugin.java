/*
 * Provides a transaction-logger plugin as an OSGi declarative-services component. It builds the
 * plugin's configuration form from the stored logger settings, checks and saves the values the
 * form submits, and registers or unregisters a transaction lifecycle listener to match the enabled
 * flag. activate must run before startListener, because the listener is registered through the
 * saved component context. serviceRegistration holds the current registration, and startListener
 * always clears the old one first, so at most one listener is registered through this field at a
 * time.
 */
package com.valbevan.fusionreactor.plugin.transactionlogger.internal;

import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.cfg.BooleanConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.HTMLConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.StringConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxIFieldElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationResponse;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.transactionlogger.Constants;
import com.valbevan.fusionreactor.plugin.transactionlogger.ITransactionLoggerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * Settings come from ITransactionLoggerConfig, not from Configuration Admin, because the component
 * ignores configuration; immediate activation starts the listener as soon as the references are
 * bound.
 */
@Component( immediate=true, policy=ConfigurationPolicy.IGNORE )
@Service( { IPlugin.class, IPluginService.class } )
public class TransactionLoggerPlugin implements IPlugin, IPluginService {

    // All three references are mandatory, so they are bound before activate runs and activate can
    // use them without null checks.
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private ITransactionLoggerConfig loggerConfig;

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IFusionLoggerService fusionLogger;

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private LogService logService;

    private ComponentContext context;
    // Null whenever no listener is registered; only startListener and stopListener change it.
    private ServiceRegistration<ITransactionLifecycleListener> serviceRegistration;

    @Activate
    protected void activate( ComponentContext componentContext ) {
        // This must be stored before startListener, which reads the bundle context from it; a null
        // context there would throw NullPointerException.
        context = componentContext;

        logService.log( LogService.LOG_INFO, "Plugin: Activated" );

        if( loggerConfig.isActive() ) startListener();
    }

    @Modified
    protected void modified( ComponentContext context ) {
        
    }

    @Deactivate
    protected void deactivate( ComponentContext componentContext ) {
        logService.log( LogService.LOG_INFO, "Plugin: Deactivated" );
        // Unregistering here ensures no listener remains registered after the component is
        // deactivated.
        stopListener();
    }

    @Override
    public void init( IPluginPlatform iPluginPlatform ) {

    }

    @Override
    public boolean isConfigurable() {
        return true;
    }

    @Override
    public List getUxPluginConfigurationElements() {

        //Initial config values
        boolean enabled = loggerConfig.isActive();
        // The current stored values are read once to pre-fill the form fields built below.
        long runtime = loggerConfig.getThreshold();
        List<String> whitelist = loggerConfig.getWhiteList();
        List<String> blacklist = loggerConfig.getBlackList();

        List<UxPluginConfigurationElement> elements = new ArrayList<>();

        // Enabled
        elements.add( new BooleanConfigurationElement( "Enable/Disable Transaction Logger",
                Constants.ENABLED,
                "Enables/Disables the Transaction Logger",
                enabled,
                "Enabled",
                "Disabled" ) );

        // Whitelist
        elements.add( new StringConfigurationElement( "Transaction Type Whitelist", Constants.WHITELIST_INPUT,
                Constants.DESC_WHITELIST,
                asCommaSeparated( whitelist ) ) );

        // Blacklist
        elements.add( new StringConfigurationElement( "Transaction Type Blacklist", Constants.BLACKLIST_INPUT,
                Constants.DESC_BLACKLIST,
                asCommaSeparated( blacklist )));

        //Runtime Threshold Value

        // Runtime threshold for transactions (ms)
        NumberField numberField = new NumberField( Constants.RUNTIME_THRESHOLD, "Runtime threshold for transactions (ms)",
                String.valueOf( runtime ), "ms",
                Constants.DESC_RUNTIME,
                NumberField.NumberFieldType.POSITIVE_INTEGER );
        // This adds a positive-integer check to the numeric field type, so the form rejects such
        // input on the client side before configure sees it.
        numberField.addKnownValidation( IControl.Validation.isPositiveInteger );

        elements.add( new UxIFieldElement( numberField ) );

        //Info box for config
        elements.add( new HTMLConfigurationElement( Constants.INFO_LISTS ) );

        // Info box with Transaction types
        elements.add( new HTMLConfigurationElement( Constants.INFO_TRANS_TYPES ) );

        return elements;
    }

    // The list is joined with bare commas and no spaces, for example ["A","B"] gives "A,B"; a null
    // or empty list gives "".
    protected String asCommaSeparated( List<String> list ) {
        if( list == null || list.size() == 0 ) return "";

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for( String s : list ) {
            if( !first ) sb.append( ',' );
            sb.append( s );
            first = false;
        }

        return sb.toString();
    }

    @Override
    public List configure( Map map ) {

        Dictionary<String,String> newConfig = new Hashtable<>();
        List<UxPluginConfigurationResponse> responses = new ArrayList<>();

        // Update threshold configuration if valid
        String runtimeString = String.valueOf( map.get( Constants.RUNTIME_THRESHOLD ) ).trim();
        long runtime;

        // A missing key reaches this point as the text "null", and text such as "1.5" or "" is
        // also not a whole number; each fails to parse here. A padded value such as " 250 " was
        // already trimmed, so it parses, and the trimmed text is what gets stored.
        try {
            runtime = Long.valueOf( runtimeString );
        }
        catch( NumberFormatException e ) {
            responses.add( new UxPluginConfigurationResponse(
                    "Runtime Threshold Error", "Threshold must be a whole number and must be in the range 0 - 100000." ) );
            return responses;
        }

        // Both failure paths return before anything is saved, so the stored config and the
        // listener stay as they were.
        if( runtime < Constants.RUNTIME_MIN || runtime > Constants.RUNTIME_MAX ) {
            responses.add( new UxPluginConfigurationResponse(
                    "Runtime Threshold out of bounds", "Threshold must be in the range: 0 - 100000." ) );
            return responses;
        }
        else {
            newConfig.put( Constants.RUNTIME_THRESHOLD, runtimeString );
        }

        // Update Blacklist configuration
            String black = String.valueOf( map.get( Constants.BLACKLIST_INPUT ) );
            // Spaces around each entry are removed before the value is stored, so " A , B" is
            // stored as "A,B".
            newConfig.put( Constants.BLACKLIST_INPUT, trimWhiteSpace( black ) );

        // Update Whitelist configuration
            String white = String.valueOf( map.get( Constants.WHITELIST_INPUT ) );
            newConfig.put( Constants.WHITELIST_INPUT, trimWhiteSpace( white ) );

        // Update Enabled configuration
            String enabled = String.valueOf( map.get( Constants.ENABLED ) );
            // The enabled flag is stored as the raw submitted text; it is interpreted as a boolean
            // only further down.
            newConfig.put( Constants.ENABLED, enabled );

        // Save new config
            try {
                // If saving throws IOException, the error is logged and returned to the form, yet
                // the listener is still started or stopped below from the submitted flag.
                loggerConfig.update( newConfig );
            }
            catch( IOException e ) {
                logService.log( LogService.LOG_ERROR, "Config: Error saving configuration", e );
                responses.add( new UxPluginConfigurationResponse( "Failed to update configuration", e.toString() ) );
            }

            // Start/Stop Logger if required
            Boolean newActive = Boolean.valueOf( enabled );
            // Boolean.valueOf is true only for "true", ignoring case; any other text, including
            // "null", stops the listener. startListener reads its settings back from loggerConfig
            // rather than from newConfig.
            if( newActive ) {
                startListener();
            }
            else {
                stopListener();
            }

        // On this path the list is empty unless saving the config failed.
        return responses;
    }

    // The input is split on commas, each piece is trimmed, and the pieces are joined again, so " a
    // , b " becomes "a,b". Because String.split drops trailing empty pieces, "a,b," also becomes
    // "a,b".
    private String trimWhiteSpace( String inputList ) {
        if ( inputList == null || inputList.isEmpty() ) return "";

        String[] split = inputList.split( "," );
        StringBuilder stringBuilder = new StringBuilder();

        boolean first = true;

        for ( String s : split ) {
            if ( !first ) stringBuilder.append( ',' );
            stringBuilder.append( s.trim() );
            first = false;
        }

        return stringBuilder.toString();
    }

    private void stopListener() {
        if( serviceRegistration != null ) {
            try {
                // The finally block clears the field even if unregister throws, for example when
                // the registration is already gone. This makes stopListener safe to call
                // repeatedly.
                serviceRegistration.unregister();
            } finally {
                serviceRegistration = null;
            }
        }
    }

    private void startListener() {
        // Stopping first lets a restart replace the old listener with one built from the current
        // settings, instead of registering a second one.
        stopListener();

        // The threshold, lists and start time are copied into the listener when it is built, so
        // later config changes take effect only through another startListener call.
        TransactionLoggerListener loggerListener =
                new TransactionLoggerListener( new TransactionLoggerImpl( fusionLogger ),
                        loggerConfig.getThreshold(),
                        loggerConfig.getWhiteList(),
                        loggerConfig.getBlackList(),
                        loggerConfig.getStartTime() );

        // Register the listener as a service
        Hashtable<String, String> props = new Hashtable<>();
        // This service property lets other code pick out this particular listener registration by
        // name.
        props.put( "name", "transactionLogger" );

        // Registering under ITransactionLifecycleListener exposes the listener to whatever tracks
        // services of that type, until stopListener unregisters it.
        serviceRegistration = context.getBundleContext()
                .registerService( ITransactionLifecycleListener.class, loggerListener, props );
    }

    @Override
    public IPlugin getPlugin() {
        // The same object is published as both IPlugin and IPluginService, so it returns itself
        // here.
        return this;
    }

    // CONFIG LOGGER CONFIG -----------------------------------------------------------------------------------------
    protected void bindLoggerConfig( ITransactionLoggerConfig loggerConfig ) {
        this.loggerConfig = loggerConfig;
    }

    protected void unbindLoggerConfig( ITransactionLoggerConfig config ) {
        // The field is cleared only if the departing service is the one held, so an unbind that
        // comes after a replacement bind leaves the new service in place; the two unbind methods
        // below follow the same rule.
        if( loggerConfig == config ) loggerConfig = null;
    }

    // CONFIG FUSION LOGGER -----------------------------------------------------------------------------------------
    protected void bindFusionLogger( IFusionLoggerService fusionLogger ) {
        this.fusionLogger = fusionLogger;
    }

    protected void unbindFusionLogger( IFusionLoggerService service ) {
        if( fusionLogger == service ) fusionLogger = null;
    }

    // CONFIG LOG SERVICE -------------------------------------------------------------------------------------------
    protected void bindLogService( LogService logService ) {
        this.logService = logService;
    }

    protected void unbindLogService( LogService service ) {
        if( logService == service ) logService = null;
    }
}
