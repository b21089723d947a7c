/*
 * Lets a LicenseInterceptor be created only from an allow-list of calling classes. constructor
 * asks Restrictions whether the call comes from one of the listed names, and throws a security
 * exception naming the caller otherwise.
 */
package io.toro.extension.saas.runtime;

public class ILicenseInterceptor {

    /**
     * Holds only static members; the private constructor throws, so even reflective instantiation
     * fails.
     */
    private ILicenseInterceptor() {
        throw new AssertionError("Intentionally unimplemented");
    }

    public static Object constructor() {
        // New entries follow the binary-name form used here, with $ for nested classes as in the
        // two existing nested entries.
        boolean allow = Restrictions.isCalledByClasses(6, new String[]{
                "io.toro.integrate.core.launch.Main",
                "io.toro.integrate.aspect.interceptor.license.impl.LicenseServiceInvokeInterceptor$ServiceInvokeAspect",
                "io.toro.integrate.database.DefaultDataSourceManager",
                "io.toro.integrate.jms.DefaultJmsComponentManager",
                "io.toro.integrate.core.endpoint.impl.poll.DirectoryWatcherEndpointManager",
                "io.toro.integrate.core.http.ESBProxyClient",
                "org.springframework.web.servlet.handler.ESBRestAPILicenseHandlerFilter",
                "io.toro.integrate.core.http.GuavaCacheSessionRepository",
                "io.toro.integrate.core.endpoint.impl.ftp.FTPServerEndpointManager",
                "io.toro.integrate.core.monitoring.HttpServiceInvokeEvaluator",
                "io.toro.integrate.core.monitoring.SolrInvokeSummaryService",
                "io.toro.integrate.core.endpoint.impl.jabber.JabberEndpointManager",
                "io.toro.integrate.core.endpoint.impl.jms.JMSMessageEndpointManager",
                "io.toro.integrate.core.http.filter.LicenseFilter",
                "io.toro.integrate.core.permissions.jms.MonitorJMSMessageListener",
                "io.toro.integrate.core.esbpackage.manager.impl.PackageManagerImpl",
                "io.toro.integrate.core.endpoint.impl.schedule.quartz.QuartzSchedulerEndpointManager",
                "io.toro.integrate.core.solr.impl.RemoteSolrServer",
                "io.toro.integrate.core.endpoint.impl.tracker.TrackerResubmitEndpointManager",
                "io.toro.integrate.core.endpoint.impl.urlalias.URLAliasEndpointManager",
                "io.toro.integrate.core.permissions.dao.impl.UserGroupDaoImpl",
                "org.springframework.web.servlet.mvc.method.annotation.ESBRequestMappingHandlerAdapter$HandlerInvoker"
        });
        if (!allow) {
            throw Exceptions.newSecurityException("instantiation of LicenseInterceptor (" + Restrictions.getCallingClass() + ")");
        }
        // Returns null when allowed; this method builds no object, so a permitted call yields no
        // value.
        return null;
    }

}
