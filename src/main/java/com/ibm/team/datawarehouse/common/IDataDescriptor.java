package com.ibm.team.datawarehouse.common;

/**
 * A live table whose rows are answered by the snapshot service's <code>fetchData</code>.
 */
public interface IDataDescriptor extends ITableDescriptor {
}
