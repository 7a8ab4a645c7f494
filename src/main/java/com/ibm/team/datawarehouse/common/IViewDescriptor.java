package com.ibm.team.datawarehouse.common;

/**
 * A table descriptor that stands for a database view.
 */
public interface IViewDescriptor extends ITableDescriptor {

    /**
     * @return the SELECT statement of the view
     */
    String getSelect();

    void setSelect(String select);
}
