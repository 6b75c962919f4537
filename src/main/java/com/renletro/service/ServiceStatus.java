/*
 * Collects a service's statistics and user reports by delegating to a SimpleCollector and a
 * UserReportCollection, both created in the constructor. Each report added is tagged with the
 * owning service's name before it is stored. Name and context lookups are answered by the owning
 * service. Statistics collection is switched on or off once, at construction, from the service
 * configuration.
 */
package com.renletro.service;

import com.renletro.error.CollectsUserReports;
import com.renletro.error.UserReport;
import com.renletro.error.UserReportCollection;
import com.renletro.utils.monitor.CollectsStats;
import com.renletro.utils.monitor.HasStats;
import com.renletro.utils.monitor.SimpleCollector;
import com.renletro.utils.monitor.Stat;

import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides statistics and status collection for the generic Service.
 *
 * This class should collect statistics and error reports for the service, but not individual parts,
 * which should be managed by the Service unless they re directly related to the Service.
 */
public class ServiceStatus implements Service.Status
{
    /** Logger. */
    private final static Logger logger = LogManager.getLogger(ServiceStatus.class);

    /** Service this Status used by. */
    private transient Service service;
    /** Handles statistics. */
    private CollectsStats statsCollector;
    /** Handles user reports. */
    private CollectsUserReports reportCollector;

    /**
     * Default status for a Service.
     *
     * @param service
     */
    public ServiceStatus(final Service service)
    {
        this.service = service;
        this.statsCollector = new SimpleCollector();
        this.reportCollector = new UserReportCollection();

        // The service's configuration is read here, so the service must be able to return it when
        // it creates its status. Statistics default to on when OPTION_SERVICE_STATISTICS is not
        // set.
        statsCollector.statisticsOn(service.getConfiguration()
                        .getBooleanProperty(Service.OPTION_SERVICE_STATISTICS, true));
    }

    @Override
    public CollectsUserReports addUserReport(UserReport report)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Adding User Report: " + report.getName()
                            + " to Service status collection");
        }

        // Adds the service name to the caller's report under OPTION_SERVICE_NAME, so stored
        // reports can be traced to this service. The collector's return value is passed back,
        // whereas removeUserReport returns this status.
        report.getProperties().add(Service.OPTION_SERVICE_NAME, service.getName());
        return reportCollector.addUserReport(report);
    }

    @Override
    public Collection<UserReport> listUserReports()
    {
        return reportCollector.listUserReports();
    }

    @Override
    public CollectsUserReports removeUserReport(UserReport report)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Removing User Report: " + report.getName()
                            + " from Service status collection");
        }

        reportCollector.removeUserReport(report);
        return this;
    }

    @Override
    public void addStatistics(HasStats... stats)
    {
        // A null or empty array skips only the debug logging; it is still handed to the collector
        // below.
        if (logger.isDebugEnabled() && (null != stats) && (0 != stats.length))
        {
            for (HasStats stat : stats)
            {
                logger.debug("Adding " + stat.getClass().getName()
                                + " to Service statistics collection");
            }
        }

        statsCollector.addStatistics(stats);
    }

    @Override
    public void removeStatistics(HasStats... stats)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Removing " + stats.getClass().getSimpleName()
                            + " from Service statistics collection");
        }

        statsCollector.removeStatistics(stats);
    }

    @Override
    public List<Stat> statistics()
    {
        return statsCollector.statistics();
    }

    @Override
    public List<Stat> statistics(String filter)
    {
        return statsCollector.statistics(filter);
    }

    public String statisticsGroup()
    {
        return null;
    }

    @Override
    public boolean statisticsOn()
    {
        return statsCollector.statisticsOn();
    }

    @Override
    public void statisticsOn(boolean isOn)
    {
        statsCollector.statisticsOn(isOn);
    }

    /**
     * @return the collection holding the user reports.
     */
    public UserReportCollection getReportsCollection()
    {
        // The cast holds because the constructor always assigns a UserReportCollection and nothing
        // else in this class reassigns the field.
        return (UserReportCollection) reportCollector;
    }

    /**
     * @return the Context of the Service this status belongs to.
     */
    public ServiceContext getServiceContext()
    {
        // Delegates to the owning service, so the result reflects the service's current context
        // rather than a copy held here.
        return service.getServiceContext();
    }

    /** {@inheritDoc} */
    @Override
    public String getName()
    {
        return service.getName();
    }
}
