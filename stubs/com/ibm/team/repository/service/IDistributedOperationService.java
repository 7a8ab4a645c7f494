// Stand-in for the team server's API: values shared by all nodes of a cluster.
package com.ibm.team.repository.service;

import com.ibm.team.jfs.app.distributed.IValueSerializer;
import com.ibm.team.repository.common.TeamRepositoryException;

/** Gives named values shared by all server nodes. */
public interface IDistributedOperationService {

    /** A cluster-wide value; it is null until first set. */
    interface IDistributedValue<V> {

        V get() throws TeamRepositoryException;

        /**
         * Sets the value to {@code update} if it currently equals {@code expect} (either may be
         * null); returns whether it was set.
         */
        boolean compareAndSet(V expect, V update) throws TeamRepositoryException;
    }

    /** The value of that name, stored through the serializer. */
    <V> IDistributedValue<V> getValueHolder(String key, IValueSerializer<V> serializer) throws TeamRepositoryException;
}
