/*
 * Groups service configurations into one drawer folder whose children are the services that
 * ServiceConfigRegistry allows.
 */
package flipboard.model;

import flipboard.service.ServiceConfigRegistry;

import java.util.ArrayList;
import java.util.List;

public class ConfigServices extends ContentDrawerListItemBase {
    public List<ConfigService> services;

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // Children are built once and cached in the inherited field. Later changes to services are
        // not reflected, and a null services list caches an empty list.
        if (children != null) {
            return children;
        } else {
            children = new ArrayList<>();
        }
        if (services == null) {
            return children;
        }

        children = new ArrayList<>();
        for (ConfigService service : services) {
            if (ServiceConfigRegistry.isServiceAllowed(service)) {
                children.add(service);
            }
        }
        return children;
    }

    @Override
    public int getItemType() {
        return 6;
    }
}
