// Stand-in for the team server's API: repository database transactions.
package com.ibm.team.repository.service.internal;

/** The transaction service as seen by services; same operations as the primitive one. */
public interface IInternalTransactionService extends IInternalPrimitiveTransactionService {
}
