/*
 * Runs a demonstration web service on top of JettyService and registers a set of example request
 * handlers on its router. The main method builds a default configuration and lets command-line
 * arguments override it. It then constructs, initialises and starts the service, and blocks until
 * a shutdown notification arrives. Handlers are attached during initialisation through the
 * initialiseCustomHandlers hook, after the superclass has registered its own.
 */
package com.renletro.service;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.jetty.JettyService;
import com.renletro.jetty.handler.ChainedHandler;
import com.renletro.jetty.handler.CypherHandler;
import com.renletro.jetty.handler.DateTimeRangeHandler;
import com.renletro.jetty.handler.EchoHandler;
import com.renletro.jetty.handler.FixedStringHandler;
import com.renletro.jetty.handler.LatencyAccumulator;
import com.renletro.jetty.handler.ReadOnlyHandler;
import com.renletro.jetty.handler.TimestampHandler;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.ConfigurationException;

public class ExampleService extends JettyService {
    
    // uid
    private static final long serialVersionUID = 1L;

    public static void main(String[] args) {
        Configuration config = new Configuration();
        config.setProperty(Service.OPTION_FILE_SOURCE,"src/static");
        config.setProperty(Service.OPTION_SERVICE_NAME,"example");
        config.setProperty(Service.OPTION_SERVICE_HOST,"localhost"); 
        config.setProperty(Service.OPTION_SERVICE_PORT,8080);
        // may override all of these if provided in command line
        config.loadCommandLine(args);
        ExampleService service = null;
        try {
            // This constructor passes the configuration to the superclass constructor, which runs
            // initialise; a missing service name or a port outside 0 to 65535 throws here and
            // leaves service null.
            service = new ExampleService(config);
        }catch (Exception e) {
            System.err.println("Fatal start up error: " + e);
            e.printStackTrace();
        }
        // Exit code 1 means construction failed, 0 means a normal shutdown was notified, and 2
        // covers a failed start or an interrupted wait.
        if (null==service) System.exit(1);
        if (service.start()) {
            try {
                // Blocks on the service state lock until the shutdown thread calls notifyAll; it
                // returns at once if the service is not running.
                service.awaitShutdown();
                System.exit(0);
            } catch (InterruptedException e) {
                System.err.println("Main service thread interupted, error: " + e);
                e.printStackTrace();
            }
        }else {
            System.err.println("Could not start service, check logs!");
        }
        // not terminated by application event, must be an error
        try {service.shutdown();}catch(Exception suppress){}
        System.exit(2);
    }
    
    public ExampleService(String name, String host, int port) {
        Configuration config = new Configuration();
        config.setProperty(Service.OPTION_SERVICE_NAME,name);
        config.setProperty(Service.OPTION_SERVICE_HOST,host);
        config.setProperty(Service.OPTION_SERVICE_PORT,port);
        config.setProperty("http.trace",true);
        // The AES password key makes the context built from this configuration use password-based
        // encryption, which CypherHandler depends on.
        config.setProperty("aes.password","<AES_PASSWORD>");
        try {
            // The constructor initialises the service itself and rethrows a ConfigurationException
            // unchecked, so callers need no checked handling.
            initialise(config);
        }catch (ConfigurationException e) {
            throw new RenletroRuntimeException("Fatal initialisation error, cannot create ExampleService: " + e,e);
        }
    }
    
    public ExampleService(Configuration config) throws ConfigurationException {
        super(config);
    }

    /**
     * Registers the example handlers on the router after the default handlers.
     * 
     * @see com.renletro.jetty.JettyService#initialiseCustomHandlers(com.renletro.utils.app.Configuration)
     */
    protected void initialiseCustomHandlers(Configuration config) throws ConfigurationException {
        // The superclass handlers are registered first, so the example handlers are added after
        // them.
        super.initialiseCustomHandlers(config);
        
        ChainedHandler echo = new EchoHandler();
        getRouter().addHandlerForSegment(echo, "echo");
        
        ChainedHandler time = new TimestampHandler();
        getRouter().addHandlerForSegment(time, "time");
        
        ChainedHandler accumulator = new LatencyAccumulator();
        getRouter().addHandlerForSegment(accumulator, "accumulator");
        
        // an echo wrapped in a read only handler
        ChainedHandler echoGet = new ReadOnlyHandler(new EchoHandler());
        getRouter().addHandlerForSegment(echoGet, "echo-get");
        
        ChainedHandler cypher = new CypherHandler();
        getRouter().addHandlerForSegment(cypher, "cypher");
                
        ChainedHandler one = new FixedStringHandler("one");
        getRouter().addHandlerForSegment(one, "one");
        
        getRouter().addHandlerForSegment(new FixedStringHandler("two"), "onetwo");
        // "onetwo" and "onetwothree" are separate segment names on the router, not nested paths
        // under "one".
        getRouter().addHandlerForSegment(new FixedStringHandler("three"), "onetwothree");
        
        getRouter().addHandlerForSegment(new FixedStringHandler("one/two"), "one/two");
        // This handler is registered on the "one" handler rather than on the router, so it is
        // reached as a child segment beneath "one".
        one.addHandlerForSegment(new FixedStringHandler("one/three"), "three");
        
        getRouter().addHandler(new DateTimeRangeHandler(), "range");
    }
    
    
}
