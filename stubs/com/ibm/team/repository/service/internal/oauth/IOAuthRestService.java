// Stand-in for the team server's API: OAuth consumer administration REST service.
package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Registers OAuth consumers. */
public interface IOAuthRestService {

    /** Parameters of {@link IOAuthRestService#postRegisterNewConsumer}. */
    class ParmsConsumerRegistration {
        public String consumerSecret;
        public String secretType;
        public String name;
        public String preAuthorizedUserId;
    }

    /** Parameters of {@link IOAuthRestService#postSetConsumerTrusted}. */
    class ParmsConsumerTrust {
        public String consumerKey;
    }

    /** Generates a new consumer secret. */
    String getGenerateNewSecret() throws TeamRepositoryException;

    /** Registers a consumer and returns its consumer key. */
    String postRegisterNewConsumer(ParmsConsumerRegistration parms) throws TeamRepositoryException;

    /** Marks a consumer as trusted. */
    void postSetConsumerTrusted(ParmsConsumerTrust parms) throws TeamRepositoryException;
}
