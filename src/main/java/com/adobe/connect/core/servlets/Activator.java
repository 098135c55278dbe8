/*
 * On bundle start, looks up the Sling resource resolver factory and the CQ replicator in the OSGi
 * service registry. Only when both are found does it pass Constants.CONNECT_CONF_PATH to
 * ContentUtils.replicateNodeAsync. Exceptions from that call are logged rather than thrown, and
 * stop does nothing.
 */
package com.adobe.connect.core.servlets;

import com.adobe.connect.core.common.Constants;
import com.adobe.connect.core.util.ContentUtils;
import com.day.cq.replication.Replicator;

import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Asynchronously replicates the /conf/adobeconnect node when the bundle starts.
 */

public class Activator implements BundleActivator {

    private static final Logger log = LoggerFactory.getLogger(Activator.class);
    /**
     * Looks up both services at start time; a service that is not registered yet is taken as null.
     */
    public void start(BundleContext bundleContext) {
        ServiceReference serviceReferenceResolverFactory = bundleContext.getServiceReference(ResourceResolverFactory.class.getName());
        ResourceResolverFactory resolverFactory = serviceReferenceResolverFactory == null ? null
                : (ResourceResolverFactory) bundleContext.getService(serviceReferenceResolverFactory);
        ServiceReference serviceReferenceReplicator = bundleContext.getServiceReference(Replicator.class.getName());
        Replicator replicator = serviceReferenceReplicator == null ? null
                : (Replicator) bundleContext.getService(serviceReferenceReplicator);
        String nodePath = Constants.CONNECT_CONF_PATH;
        try{
            // When either service is missing, replication is skipped without a log entry, and
            // nothing in this class tries it again later.
            if(resolverFactory != null && replicator != null) {
                ContentUtils.replicateNodeAsync(replicator,nodePath,null,resolverFactory);
            }
        }
        catch (Exception ex) {
            // The exception is concatenated into the message, so only its toString text is logged,
            // not the stack trace.
            log.error("Not able to replicate conf/adobeconnect node."+ex);
        }

    }

    public void stop(BundleContext bundleContext) {
    }
}
