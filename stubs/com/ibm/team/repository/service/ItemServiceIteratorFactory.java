// Stand-in for the team server's API: makes iterators that fetch items.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.NoSuchElementException;

/** Makes iterators that fetch items through an item service. */
public class ItemServiceIteratorFactory {

    public static final ItemServiceIteratorFactory INSTANCE = new ItemServiceIteratorFactory();

    protected ItemServiceIteratorFactory() {
    }

    /**
     * Returns an iterator over the items of the handles, in order. An element is null when its
     * handle is null or its item does not exist. Null properties mean all properties.
     */
    public IItemServiceIterator createFetchItemsIterator(final IRepositoryItemService service, final IItemHandle[] handles, String[] properties) {
        final String[] props = properties == null ? IRepositoryItemService.COMPLETE : properties;
        return new IItemServiceIterator() {
            private int next = 0;

            public boolean hasNext() {
                return next < handles.length;
            }

            public IItem next() throws TeamRepositoryException {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                IItemHandle handle = handles[next++];
                if (handle == null) {
                    return null;
                }
                try {
                    return service.fetchItem(handle, props);
                } catch (ItemNotFoundException e) {
                    return null;
                }
            }
        };
    }
}
