/*
 * Manages a node's child items, grouped by type in insertion order. addItem and removeItem keep
 * the child's parent reference in step with this map. Lookups work by type, by type and name, by a
 * slash-separated selection expression with "*" wildcards, and by a percent-encoded URI that is
 * resolved one type/name pair at a time.
 */
package COM.elrolix.fmeserver.configuration.migration;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base implementation of {@link IFMEConfigurationItemParent}
 */
public abstract class FMEConfigurationItemParent implements IFMEConfigurationItemParent, IFMEConfigurationMigrationConstants {
    /**
     * Maps item type to the children of that type; removeItem drops a key once its list is empty.
     */
    private Map<String, List<IFMEConfigurationItem>> children_ = 
            new HashMap<String, List<IFMEConfigurationItem>>();

    @Override
    public void addItem(IFMEConfigurationItem item) {
        // An item must be detached, through removeItem, before it can be added somewhere else.
        if (item.getParent() != null) {
            throw new FMEConfigurationIllegalArgException(
                    "Item already has a parent node.");
        }

        // Only adding an item directly to itself is rejected here.
        if (item == this) {
            throw new FMEConfigurationIllegalArgException(
                    "Cannot add an item as its own children");
        }
        
        // Update the child item's parent
        FMEConfigurationItem baseItem = (FMEConfigurationItem) item;
        // The parent is set before the child is stored, which clears the cached URIs in the
        // child's whole subtree; the cast requires the concrete FMEConfigurationItem class.
        baseItem.setParent(this);

        List<IFMEConfigurationItem> children;
        // Grouped by the item's type at the time of adding; removeItem looks the list up again by
        // the current type.
        if ( null == (children = children_.get(item.getType())) ) {
            children = new ArrayList<IFMEConfigurationItem>();
            children_.put(item.getType(), children);
        }
        children.add(item);
    }

    @Override
    public void addItems(List<IFMEConfigurationItem> items) {
        for (IFMEConfigurationItem item : items) {
            addItem(item);
        }
    }

    @Override
    public boolean removeItem(IFMEConfigurationItem item) {
        List<IFMEConfigurationItem> items = children_.get(item.getType());
        boolean success = false;

        if (items != null) {
            success = items.remove(item);
            if (success) ((FMEConfigurationItem)item).clearParent();
            if (items.isEmpty()) {
                children_.remove(item.getType());
            }
        }
        return success;
    }

    @Override
    public List<IFMEConfigurationItem> getItems() {
        // Lists are joined in HashMap order, so the order between types is unspecified.
        List<IFMEConfigurationItem> childrenList = new ArrayList<IFMEConfigurationItem>();
        for (List<IFMEConfigurationItem> children : children_.values()) {
            childrenList.addAll(children);
        }

        return childrenList;
    }

    @Override
    public List<String> getItemTypes() {
        return new ArrayList<String>(children_.keySet());
    }

    @Override
    public List<IFMEConfigurationItem> getItems(String type) {
        List<IFMEConfigurationItem> children;
        // Be sure to not return the internal list, always return a copy
        return (children = children_.get(type)) == null
                ? new ArrayList<IFMEConfigurationItem>(0)
                : new ArrayList<IFMEConfigurationItem>(children);
    }
    
    @Override
    public List<IFMEConfigurationItem> selectItems(String expression) {
        List<IFMEConfigurationItem> items = new ArrayList<IFMEConfigurationItem>();

        // Only one leading and one trailing slash are removed.
        if (expression.startsWith("/")) {
            expression = expression.substring(1);
        }
        if (expression.endsWith("/")) {
            expression = expression.substring(0, expression.length() - 1);
        }
        
        String[] tokens = expression.split("/", 3);
        if (tokens.length == 1) {
            // A single token is a bare type, such as "workspaces", and returns every child of that
            // type.
            items = getItems(expression);
        } else {
            String type = tokens[0];
            String name = tokens[1];

            List<IFMEConfigurationItem> selectedChildren;

            // A "*" type selects children of every type.
            if (type.equals("*")) {
                selectedChildren = getItems();
            } else {
                selectedChildren = getItems(type);
            }

            // A "*" name keeps every selected child; otherwise only exact, case-sensitive name
            // matches remain, and duplicates with the same name are all kept.
            if (!selectedChildren.isEmpty() && !name.equals("*")) {
                selectedChildren = getItemsByName(selectedChildren, name);
            }

            if (tokens.length == 3) {
                for (IFMEConfigurationItem child : selectedChildren) {
                    // Results from each child are appended in the order of the selected children.
                    items.addAll(child.selectItems(tokens[2]));
                }
            } else {
                items = selectedChildren;
            }
        }
        
        return items;
    }

    @Override
    public IFMEConfigurationItem selectFirstItem(String expression) {
        List<IFMEConfigurationItem> items = selectItems(expression);
        
        if (items.size() > 0) {
            return items.get(0);
        }
        
        return null;
    }

    @Override
    public IFMEConfigurationItem getFirstItem(String type) {
        List<IFMEConfigurationItem> children = getItems(type);
        // The earliest added child of that type, or null.
        return children.size() > 0 ? children.get(0) : null;
    }
    
    @Override
    public IFMEConfigurationItem getItem(String type, String name) {
        return getItemByName(getItems(type), name);
    }

    private IFMEConfigurationItem getItemByName(List<IFMEConfigurationItem> items, String name) {
        for (IFMEConfigurationItem item : items) {
            // First exact, case-sensitive match wins; a child with a null name never matches.
            if (name.equals(item.getName())) {
                return item;
            }
        }

        return null;
    }
    
    private List<IFMEConfigurationItem> getItemsByName(List<IFMEConfigurationItem> items, String name) {
        List<IFMEConfigurationItem> foundItems = new ArrayList<IFMEConfigurationItem>();

        for (IFMEConfigurationItem item : items) {
            if (name.equals(item.getName())) {
                foundItems.add(item);
            }
        }
        
        return foundItems;
    }

    @Override
    public IFMEConfigurationItem getItemFromURI(String uri) {
        if (uri.startsWith("/")) {
            // Only one leading slash is removed.
            uri = uri.substring(1);
        }
        
        IFMEConfigurationItem item = null;
        // With a trailing slash, "a/b/" splits into "a", "b" and "", and the empty remainder
        // resolves to null; getFileFromURI strips that slash before calling.
        String[] token = uri.split("/", 3);

        if (token.length >= 2) { // If there aren't at least two tokens,
                                 // then the path is neither an item nor a file.
           String type = token[0];
           String decodedName = token[1];
                  
           try {
               // URLDecoder turns "+" back into a space and %XX escapes back into characters,
               // reversing the encoding in updateURI: "workspaces/my+ws.fmw" looks up name "my
               // ws.fmw".
               decodedName = URLDecoder.decode(decodedName, "UTF-8");
           } catch (UnsupportedEncodingException unlikely) {
               // UTF-8 should always exist; carry on with the undecoded name.
           }
           
           item = getItem(type, decodedName);           

           // Each further type/name pair is resolved from the child just found, one level per
           // call.
           if (token.length > 2 && item != null) {
               // Resolve the rest of the URI recursively from the found item.
               item = item.getItemFromURI(token[2]);
           }
        } 

        return item;
    }    
}
