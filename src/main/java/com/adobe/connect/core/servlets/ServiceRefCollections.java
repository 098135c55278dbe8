/*
 * Holds the query builder and replicator service references in one component instance and exposes
 * that instance through a static accessor, for code that has no injection of its own.
 */
package com.adobe.connect.core.servlets;

import com.day.cq.replication.Replicator;
import com.day.cq.search.QueryBuilder;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds service references.
 * This will be used in global access.
 *
 */
@Component(immediate = true)
public class ServiceRefCollections 
{
	private static Logger logger = LoggerFactory.getLogger(ServiceRefCollections.class);
	@Reference
	public QueryBuilder builder;
	
	@Reference
	public Replicator replicator;
	
	private static ServiceRefCollections serviceRefCollection=null;
	/**
	 * Publishing this instance in the constructor means getObject returns null before the
	 * component is created and the newest instance afterwards; the reference fields are filled by
	 * injection after construction.
	 */
	public ServiceRefCollections() throws Exception {
		serviceRefCollection = this;
	}
	
	/*
	 *  return the obj of this class
	 */
	public static synchronized ServiceRefCollections getObject(){
		return serviceRefCollection;
	}

}
