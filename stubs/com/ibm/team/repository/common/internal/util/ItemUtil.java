// Stand-in for the team server's API: item helper functions.
package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.ItemTypeRegistry;

/**
 * Item helpers.
 */
public final class ItemUtil {

    private ItemUtil() {
    }

    /**
     * @return the text form of an item type: "namespaceURI.name"
     */
    public static String itemType2String(IItemType itemType) {
        return itemType.getNamespaceURI() + '.' + itemType.getName();
    }

    /**
     * @param value the text form written by {@link #itemType2String(IItemType)}
     * @return the item type, or null if no known type has that text form
     */
    public static IItemType string2ItemType(String value) {
        for (IItemType itemType : ItemTypeRegistry.INSTANCE.getAllItemTypes()) {
            if (itemType2String(itemType).equals(value)) {
                return itemType;
            }
        }
        return null;
    }
}
