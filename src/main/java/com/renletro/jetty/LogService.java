package com.renletro.jetty;

import com.renletro.jetty.handler.RequestLogger;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.monitor.HasStats;
import com.renletro.utils.monitor.Stat;

import java.util.List;

/**
 * Variation of the Jetty service that installs a request logging handler and exposes its statistics.
 */
public class LogService
extends JettyService
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Null until initialiseFirst runs, so the statistics methods throw NullPointerException before
   * initialisation.
   */
  private transient RequestLogger handler;


  /**
  * Create and configure a logging HTTP service named "log", listening on a specific host and port.
  * @param host to listen on, either an IP address or a host name
  * @param port port to listen on
  * @throws ConfigurationException
  */
  public LogService(final String host, final int port) throws ConfigurationException
  {
    // Builds a minimal configuration from host, port and the fixed name "log".
    this((Configuration) new Configuration()
      .setProperty(OPTION_SERVICE_HOST, host)
      .setProperty(OPTION_SERVICE_PORT, port)
      .setProperty(OPTION_SERVICE_NAME, "log")
    );
  }

  
  /**
  * Create and configure a logging HTTP service, attaching to host and port in the provided configuration.
  * 
  * @param config configuration for this service
  * @throws ConfigurationException
  */
  public LogService(final Configuration config)
  throws ConfigurationException
  {
    super(config);
  }


  @Override
  protected void initialiseFirst(final Configuration config)
  throws ConfigurationException
  {
    super.initialiseFirst(config);
    
    this.handler = new RequestLogger();
    this.status().addStatistics(new HasStats[] { this.handler });

    // install the request logging handler on the router
    getRouter().addHandler(this.handler, "\\w*");
  }


  public List<Stat> statistics()
  {
    return (this.handler.statistics());
  }

  
  public boolean statisticsOn()
  {
    return (this.handler.statisticsOn());
  }

  
  public void statisticsOn(final boolean on)
  {
    this.handler.statisticsOn(on);
  }
  

}
