// Stand-in for the team server's API: gives schema-generation contexts.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;

/** Gives the schema-generation context of a logical schema. */
public interface IComponentMetadataProviderManagerService {

    /** The context of the logical schema; {@code packageUri} may be null. */
    GenerationContext getGenerationContext(String logicalSchemaName, String packageUri) throws TeamRepositoryException;
}
