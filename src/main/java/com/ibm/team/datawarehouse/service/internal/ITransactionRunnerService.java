package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.ITransactionRunner;

/**
 * Interface for all services that implement the {@link ITransactionRunner} interface
 */
public interface ITransactionRunnerService extends ITransactionRunner {

}
