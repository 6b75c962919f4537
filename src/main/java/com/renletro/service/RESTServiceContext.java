/*
 * Wraps a RESTService so it can be handled as a service context that also exposes the service's
 * task services, representation factory and statistics. Task services and representations come
 * straight from the wrapped service. Every statistics call goes through the service's status(), so
 * this context keeps no statistics of its own.
 */
package com.renletro.service;

import com.renletro.service.response.ProvidesMIMEFactory;
import com.renletro.service.response.Representation;
import com.renletro.service.tasks.ProvidesTaskServices;
import com.renletro.service.tasks.TaskServices;
import com.renletro.utils.monitor.CollectsStats;
import com.renletro.utils.monitor.HasStats;
import com.renletro.utils.monitor.Stat;

import java.util.List;

/**
 * A Context wrapping a Service instance that allows definition of common properties.
 */
public class RESTServiceContext extends BasicServiceContext
                                implements CollectsStats, ProvidesTaskServices, ProvidesMIMEFactory
{
    /** Generated serial UID. */
    private static final long serialVersionUID = 1L;

    /** The underlying Expecter Service instance represented by this Context. */
    private final transient RESTService service;

    /**
     * Creates a wrapping Context for a Service.
     *
     * @param service
     */
    public RESTServiceContext(final RESTService service)
    {
        super(service);
        this.service = service;
        // Copies the service's version once, at construction, so a later change to the service's
        // version is not seen here.
        this.version = service.getVersion();
    }

    @Override
    public TaskServices getTaskServices()
    {
       return service.getTaskServices();
    }

    @Override
    public Representation getRepresentation()
    {
        return service.getRepresentation();
    }

    @Override
    public List<Stat> statistics()
    {
        return service.status().statistics();
    }

    public String statisticsGroup()
    {
        // No group name is given for these statistics; ServiceStatus.statisticsGroup also returns
        // null.
        return null;
    }

    @Override
    public List<Stat> statistics(String filter)
    {
        return service.status().statistics(filter);
    }

    @Override
    public boolean statisticsOn()
    {
        return service.status().statisticsOn();
    }

    @Override
    public void statisticsOn(boolean flag)
    {
        service.status().statisticsOn(flag);
    }

    @Override
    public void addStatistics(HasStats... stats)
    {
        // Stats registered here go into the service's own status collector, so they appear in
        // statistics() on this context and on the service's status alike.
        service.status().addStatistics(stats);
    }

    @Override
    public void removeStatistics(HasStats... stats)
    {
        service.status().removeStatistics(stats);
    }
}
