/*
 * Stand-in for the content host's JCR utility: only the members this bundle calls.
 */
package com.day.cq.commons.jcr;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;

public class JcrUtil {

    /**
     * Copies the node tree of source as the child name of dest; the copy is left unsaved.
     */
    public static Node copy(Node source, Node dest, String name) throws RepositoryException {
        Node copy = dest.addNode(name == null ? source.getName() : name, source.getPrimaryNodeType().getName());
        for (NodeType mixin : source.getMixinNodeTypes()) {
            copy.addMixin(mixin.getName());
        }
        for (PropertyIterator it = source.getProperties(); it.hasNext();) {
            Property property = it.nextProperty();
            if (property.getDefinition().isProtected()) {
                continue;
            }
            if (property.isMultiple()) {
                copy.setProperty(property.getName(), property.getValues(), property.getType());
            } else {
                copy.setProperty(property.getName(), property.getValue(), property.getType());
            }
        }
        for (NodeIterator it = source.getNodes(); it.hasNext();) {
            Node child = it.nextNode();
            if (!child.getDefinition().isProtected()) {
                copy(child, copy, child.getName());
            }
        }
        return copy;
    }

    /**
     * Returns the node at absolutePath, creating the missing ones with nodeType; nothing is saved.
     */
    public static Node createPath(String absolutePath, String nodeType, Session session) throws RepositoryException {
        Node node = session.getRootNode();
        for (String segment : absolutePath.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            node = node.hasNode(segment) ? node.getNode(segment) : node.addNode(segment, nodeType);
        }
        return node;
    }
}
