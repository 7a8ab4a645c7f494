/*
 * Supplies ETL data as a single string, or throws TeamRepositoryException.
 */
package com.ibm.team.datawarehouse.service.etl;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IEtlData {

    public String getData() throws TeamRepositoryException;

}
