/*
 * Declares a runner that gives a JDBC Connection to an IRunnable callback and returns the
 * callback's result, with write also taking a commit flag.
 */
package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;

public interface ITransactionRunner {
    
    public interface IRunnable {
        public Object run(Connection connection) throws TeamRepositoryException;
    }
    public Object read(IRunnable runnable) throws TeamRepositoryException;
    public Object write(IRunnable runnable, boolean commit) throws TeamRepositoryException;
 
}
