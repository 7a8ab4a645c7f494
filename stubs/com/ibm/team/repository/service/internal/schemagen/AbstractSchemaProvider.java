// Stand-in for the team server's API: contributes database schemas to schema generation.
package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.service.db.provider.ISchema;

import java.util.Collection;

/** Contributes database schemas that the server creates, drops and maintains. */
public abstract class AbstractSchemaProvider {

    public abstract Collection<? extends ISchema> getSchemas();
}
