/*
 * Answers a GET on a fixed path by asking the Connect API for the account's event and
 * featured-event tags. It uses the session from a cookie and the zone and account taken from the
 * request, and turns each tag into a checkbox resource. The list goes to the Granite UI as a
 * DataSource request attribute, not into the response body.
 */
package com.adobe.connect.core.servlets;

import com.adobe.connect.core.models.Tag;
import com.adobe.connect.core.models.TagGroupType;
import com.adobe.connect.core.util.ConnectUtil;
import com.adobe.connect.core.util.ContentUtils;
import com.adobe.granite.ui.components.ds.DataSource;
import com.adobe.granite.ui.components.ds.SimpleDataSource;
import com.adobe.granite.ui.components.ds.ValueMapResource;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import javax.servlet.Servlet;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TagsDatasourceServlet provides event tags as checkbox datasource entries.
 * 
 *
 */
@Component(service = { Servlet.class }, property = { "service.description=Example Datasource Servlet",
        "sling.servlet.methods=" + HttpConstants.METHOD_GET,
        "sling.servlet.paths=/apps/adobeconnect/components/commons/eventlist/datasources/tags" })
public class TagsDatasourceServlet extends SlingAllMethodsServlet {

    private static final Logger logger = LoggerFactory.getLogger(TagsDatasourceServlet.class);

    @Reference
    private ConnectService connectService;

    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) {
        List<Resource> checkboxResourceList = new ArrayList<Resource>();
        try {
            String zoneId = ContentUtils.getZoneID(request);
            String accountId = ContentUtils.getAccountID(request);
            String connectSessionId = ConnectUtil.getConnectSessionFromCookie(request);
            APIProvider apiProvider = connectService.getAPIProvider(connectSessionId, zoneId);
            // Both tag groups are requested in one call, and the checkboxes follow the order of
            // the returned list.
            List<Tag> tagList = apiProvider.getTagList(accountId,
                    EnumSet.of(TagGroupType.EVENT_TAGS, TagGroupType.FEATURED_EVENT_TAGS));

            for (Tag tag : tagList) {
                // Each checkbox submits the tag id as its value and shows the tag name as its
                // label text.
                ValueMap vm = new ValueMapDecorator(new HashMap<>());
                vm.put("value", tag.getTagId());
                vm.put("text", tag.getTagName());
                // Every entry takes the requested resource's path and the Coral checkbox resource
                // type.
                checkboxResourceList.add(new ValueMapResource(request.getResourceResolver(), request.getResource().getPath(),
                        "/libs/granite/ui/components/coral/foundation/form/checkbox", vm));
            }
        } catch (Exception e) {
            // Any failure, including a null provider or list, is logged and swallowed; checkboxes
            // built before it stay in the list, so the dialog may show a partial or empty set.
            logger.error("Unable to read the tags of the account.", e);
        }

        SimpleDataSource source = new SimpleDataSource(checkboxResourceList.iterator());
        // The including Granite component looks up the data source under DataSource's class name;
        // when nothing was built, the list is empty and the dialog shows no checkboxes.
        request.setAttribute(DataSource.class.getName(), source);
    }
}
