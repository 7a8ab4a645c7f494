// Stand-in for the team server's API: a link item between two references.
package com.ibm.team.links.common;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.ItemTypeRegistry;

/**
 * A link between a source and a target reference.
 */
public interface ILink extends IItem, ILinkHandle {

    IItemType ITEM_TYPE = ItemTypeRegistry.LINK;
}
