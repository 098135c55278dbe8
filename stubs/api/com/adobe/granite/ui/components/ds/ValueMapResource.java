/*
 * Stand-in for the content host's synthetic resource backed by a value map.
 */
package com.adobe.granite.ui.components.ds;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.SyntheticResource;
import org.apache.sling.api.resource.ValueMap;

public class ValueMapResource extends SyntheticResource {

    private final ValueMap valueMap;

    public ValueMapResource(ResourceResolver resourceResolver, String path, String resourceType, ValueMap vm) {
        super(resourceResolver, path, resourceType);
        this.valueMap = vm;
    }

    @Override
    public ValueMap getValueMap() {
        return valueMap;
    }
}
