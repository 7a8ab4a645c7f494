/*
 * Declares a fixed set of dimension, fact and lookup table descriptors by building field
 * descriptors and grouping them into tables with helpers inherited from
 * AbstractTableDescriptorFactory. The overridden createTableDescriptors drives the work: it builds
 * the dimension tables first, keeps the descriptors it needs, and passes them to later builders,
 * which link them to foreign-key fields through setReference. The role tables are built before
 * their member lookup tables because the member tables reference them. The time table is qualified
 * with getDwSchema and every other table with getOdsSchema. The class declares no fields, so
 * descriptors pass between builders only as local variables and parameters.
 */
package com.ibm.team.datawarehouse.service.internal.common;

import com.ibm.team.datawarehouse.common.FieldKind;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.service.AbstractTableDescriptorFactory;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Only createTableDescriptors is overridden; createFieldDescriptor, createTableDescriptor,
 * getOdsSchema and getDwSchema come from the base class.
 */
public class CommonRemoteTableDescriptorFactory extends AbstractTableDescriptorFactory {
	
    /**
     * The calls are ordered by dependency: each descriptor passed to a later builder is a local
     * assigned by an earlier call, so moving a call above the one that produces its argument will
     * not compile.
     */
    @Override
    protected void createTableDescriptors() throws TeamRepositoryException {
        // Warehouse dimensions
        createTimeDimension();
        // The time descriptor is not kept because no table references it, but the contributor
        // descriptor is kept because four member lookup tables point their RESOURCE_ID field at
        // it.
        ITableDescriptor contributorDimensionTable = createContributorDimension();
        
        // Project Area dimension table
        ITableDescriptor projectAreaDimensionTable = createProjectAreaDimension();

        // Team area dimension table
        ITableDescriptor teamAreaDimensionTable = createTeamAreaDimension();
        
        // Dev line dimension table
        ITableDescriptor devLineDimensionTable = createDevLineDimension();

        // Iteration dimension table
        createIterationFact(projectAreaDimensionTable, devLineDimensionTable);
        // Both iteration builders read the same ODS ITERATION table but register it under
        // different names, ITERATION and SMPL_ITER; the second has only five of the first's nine
        // fields and keeps just the dev line reference.
        createIterationDimension(devLineDimensionTable);

        // Additional facts
        createProjectMemberFact(projectAreaDimensionTable, contributorDimensionTable);
        // The project and team member lookups each pair an area with a contributor, so both need
        // the contributor descriptor built at the top.
        createTeamMemberFact(teamAreaDimensionTable, contributorDimensionTable);
        
        // The project role descriptor is kept so that the project role member table on the next
        // line can point its role field at it.
        ITableDescriptor projectRoleFactTable = createProjectRoleFact(projectAreaDimensionTable);
        createProjectRoleMemberFact(projectRoleFactTable, contributorDimensionTable);
        
        // The team role tables follow the same two-step pattern as the project role tables above.
        ITableDescriptor teamRoleFactTable = createTeamRoleFact(teamAreaDimensionTable);
        createTeamRoleMemberFact(teamRoleFactTable, contributorDimensionTable);
    }
    
    /**
     * The time table is the only one qualified with the warehouse schema from getDwSchema; with a
     * schema value S, the third argument becomes "S.D_DATE".
     */
    private ITableDescriptor createTimeDimension() throws TeamRepositoryException {
    	// Each field gets a name, a second column-style name, a FieldKind and a trailing int that
    	// is passed as-is; this file gives that int no meaning of its own.
    	final IFieldDescriptor timeId = createFieldDescriptor("TIME_ID", "DATE_ID",
				FieldKind.LONG, 0);
        final IFieldDescriptor timestamp = createFieldDescriptor("TIMESTAMP", "PERIOD_START_DATE",
				FieldKind.TIMESTAMP, 21);

        // timeId appears both in the field array and as the last argument, which names it as the
        // table's key field.
        final ITableDescriptor timeDimensionTable = createTableDescriptor(
                "TIME", "D_DATE", getDwSchema() + '.' + "D_DATE",
				new IFieldDescriptor[] { timeId, timestamp }, timeId);
		
        return timeDimensionTable;
    }
    
    /**
     * Builds the contributor table, whose key is the field that every member lookup table
     * references.
     */
    private ITableDescriptor createContributorDimension() throws TeamRepositoryException {
    	// The key field is named RESOURCE_KEY here, while the lookup tables name their referencing
    	// field RESOURCE_ID after the column.
    	final IFieldDescriptor remoteResourceKey = createFieldDescriptor("RESOURCE_KEY", "RESOURCE_ID", 
                FieldKind.LONG, 0);
        final IFieldDescriptor contributorItemId = createFieldDescriptor("CONTRIBUTOR_ITEMID", "EXTERNAL_KEY2",
                FieldKind.UUID, 65537);
        final IFieldDescriptor contributorUserId = createFieldDescriptor("CONTRIBUTOR_USERID", "NAME",
                FieldKind.STRING, 1027);
        final IFieldDescriptor contributorName = createFieldDescriptor("CONTRIBUTOR_NAME", "FULL_NAME",
                FieldKind.STRING, 515);
        // The archived flag comes from the ISSOFTDELETED column, and the project, team, dev line
        // and iteration tables use the same pattern.
        final IFieldDescriptor contributorArchived = createFieldDescriptor("CONTRIBUTOR_ARCHIVED", "ISSOFTDELETED",
                FieldKind.BOOLEAN, 1);

        // The table is registered as CONTRIBUTOR over the ODS RESOURCE table, so the registered
        // name and the source name differ.
        final ITableDescriptor contributorDimensionTable = createTableDescriptor(
                "CONTRIBUTOR", "RESOURCE", getOdsSchema() + '.' + "RESOURCE",
                new IFieldDescriptor[] { remoteResourceKey, contributorItemId, contributorUserId, contributorName, contributorArchived }, 
                remoteResourceKey);
		
        return contributorDimensionTable;
    }
    
    /**
     * Create the Project Area dimension table.
     * 
     * @return the dimension table descriptor.
     * @throws TeamRepositoryException
     */
    private ITableDescriptor createProjectAreaDimension() throws TeamRepositoryException {
        // Create field descriptors
    	final IFieldDescriptor remoteProjectKey = createFieldDescriptor("PROJECT_KEY", "PROJECT_ID",
                FieldKind.LONG, 0);
        // The project, team, dev line and iteration tables take their item id from the
        // EXTERNAL_KEY2 column as a UUID field.
        final IFieldDescriptor projectAreaItemId = createFieldDescriptor("PROJECT_AREA_ITEMID", "EXTERNAL_KEY2", 
                FieldKind.UUID, 16385);
        final IFieldDescriptor projectAreaName = createFieldDescriptor("PROJECT_AREA_NAME", "NAME",
                FieldKind.STRING, 131);
        final IFieldDescriptor projectAreaArchived = createFieldDescriptor("PROJECT_AREA_ARCHIVED", "ISSOFTDELETED",
                FieldKind.BOOLEAN, 8193);
    	// The project table has two fields the team table lacks, a class id and a source id, each
    	// named the same as its column.
    	final IFieldDescriptor projectAreaClassId = createFieldDescriptor("PROJECT_CLASS_ID", "PROJECT_CLASS_ID",
				FieldKind.INTEGER, 4194305);
        
    	final IFieldDescriptor projectAreaSourceId = createFieldDescriptor("SOURCE_ID", "SOURCE_ID",
				FieldKind.STRING, 16777217);

        // The six fields are grouped with remoteProjectKey as key; the iteration fact, project
        // member and project role tables reference this descriptor.
        final ITableDescriptor projectAreaDimensionTable = createTableDescriptor(
                "PROJECT_AREA", "PROJECT", getOdsSchema() + '.' + "PROJECT",
				new IFieldDescriptor[] { remoteProjectKey, projectAreaItemId,
						projectAreaName, projectAreaArchived, projectAreaClassId, projectAreaSourceId }, remoteProjectKey);
        
        return projectAreaDimensionTable;
    }

    /**
     * Create the Team Area dimension table.
     * 
     * @return the dimension table descriptor.
     * @throws TeamRepositoryException
     */
    private ITableDescriptor createTeamAreaDimension() throws TeamRepositoryException {
        // Create field descriptors
    	final IFieldDescriptor remoteTeamKey = createFieldDescriptor("TEAM_KEY", "TEAM_ID",
                FieldKind.LONG, 0);
        // The team fields mirror the project ones without the class and source id fields.
        final IFieldDescriptor teamAreaItemId = createFieldDescriptor("TEAM_AREA_ITEMID", "EXTERNAL_KEY2", 
                FieldKind.UUID, 32769);
        final IFieldDescriptor teamAreaName = createFieldDescriptor("TEAM_AREA_NAME", "NAME",
                FieldKind.STRING, 323);
        final IFieldDescriptor teamAreaArchived = createFieldDescriptor("TEAM_AREA_ARCHIVED", "ISSOFTDELETED",
                FieldKind.BOOLEAN, 1);

        // The team descriptor is referenced later by the team member and team role tables.
        final ITableDescriptor teamAreaDimensionTable = createTableDescriptor(
                "TEAM_AREA", "TEAM", getOdsSchema() + '.' + "TEAM",
                new IFieldDescriptor[] { remoteTeamKey, teamAreaItemId, teamAreaName, teamAreaArchived }, remoteTeamKey);
        
        return teamAreaDimensionTable;
    }
    
    /**
     * Create the Dev Line dimension table.
     * 
     * @return the dimension table descriptor.
     * @throws TeamRepositoryException
     */
    private ITableDescriptor createDevLineDimension() throws TeamRepositoryException {
        // Create field descriptors
    	final IFieldDescriptor remoteDevLineKey = createFieldDescriptor("TIMELINE_KEY", "TIMELINE_ID",
                FieldKind.LONG, 0);
        // The dev line fields follow the same key, item id, name and archived layout as the team
        // table.
        final IFieldDescriptor devLineItemId = createFieldDescriptor("DEV_LINE_ITEMID", "EXTERNAL_KEY2",
                FieldKind.UUID, 1);
        final IFieldDescriptor devLineName = createFieldDescriptor("DEV_LINE_NAME", "NAME",
                FieldKind.STRING, 3);
        final IFieldDescriptor devLineArchived = createFieldDescriptor("DEV_LINE_ARCHIVED", "ISSOFTDELETED",
                FieldKind.BOOLEAN, 1);
        
        // The dev line table is registered as DEV_LINE over TIMELINE, and both iteration builders
        // link their TIMELINE_ID field to it.
        final ITableDescriptor devLineDimensionTable = createTableDescriptor(
                "DEV_LINE", "TIMELINE", getOdsSchema() + '.' + "TIMELINE",
                new IFieldDescriptor[] { remoteDevLineKey, devLineItemId, devLineName, devLineArchived }, remoteDevLineKey);
        
        return devLineDimensionTable;
    }
 
    /**
     * Create the Iteration Fact table.
     * 
     * @return the dimension table descriptor.
     * @throws TeamRepositoryException
     */
    private ITableDescriptor createIterationFact(ITableDescriptor projectAreaDimensionTable, ITableDescriptor devLineDimensionTable) throws TeamRepositoryException {
        // Create field descriptors
    	IFieldDescriptor remoteIterationKey = createFieldDescriptor("ITERATION_KEY", "ITERATION_ID", 
                FieldKind.LONG, 0);
        // The iteration key field is named ITERATION_KEY but reads the ITERATION_ID column, while
        // the next field is named ITERATION_ID but reads EXTERNAL_ID, so check the column argument
        // when editing.
        IFieldDescriptor iterationItemId = createFieldDescriptor("ITERATION_ITEMID", "EXTERNAL_KEY2",
                FieldKind.UUID, 131073);
        IFieldDescriptor iterationId = createFieldDescriptor("ITERATION_ID", "EXTERNAL_ID",
                FieldKind.STRING, 4103);
        IFieldDescriptor iterationName = createFieldDescriptor("ITERATION_NAME", "NAME",
                FieldKind.STRING, 2055);
        IFieldDescriptor iterationArchived = createFieldDescriptor("ITERATION_ARCHIVED", "ISSOFTDELETED",
                FieldKind.BOOLEAN, 8197);
        // PROJECT_ID and TIMELINE_ID act as foreign keys, and their targets are set below before
        // the table is built.
        IFieldDescriptor remoteIterationProjectId = createFieldDescriptor("PROJECT_ID", "PROJECT_ID",
                FieldKind.LONG, 1);
        IFieldDescriptor remoteIterationDevLineId = createFieldDescriptor("TIMELINE_ID", "TIMELINE_ID", 
                FieldKind.LONG, 1);
        // The start and end dates are TIMESTAMP fields passed the same trailing int.
        IFieldDescriptor iterationStartDate = createFieldDescriptor("STARTDATE", "START_DATE",
                FieldKind.TIMESTAMP, 5);
        IFieldDescriptor iterationEndDate = createFieldDescriptor("ENDDATE", "END_DATE",
                FieldKind.TIMESTAMP, 5);
        
        // Each reference is set on a field created in this method, so these links stay local to
        // this table's descriptors.
        remoteIterationProjectId.setReference(projectAreaDimensionTable);
        remoteIterationDevLineId.setReference(devLineDimensionTable);
        
        // The nine fields are grouped with remoteIterationKey as key; the caller does not keep the
        // returned descriptor.
        ITableDescriptor iterationDimensionTable = createTableDescriptor("ITERATION", "ITERATION", getOdsSchema() + '.' + "ITERATION",
                new IFieldDescriptor[] { remoteIterationKey, iterationItemId, iterationId, iterationName, iterationArchived, remoteIterationProjectId, remoteIterationDevLineId, iterationStartDate, iterationEndDate }, remoteIterationKey);
        
        return iterationDimensionTable;
    }

    /**
     * Create the Iteration dimension table.
     * 
     * @return the dimension table descriptor.
     * @throws TeamRepositoryException
     */
    private ITableDescriptor createIterationDimension(ITableDescriptor devLineDimensionTable) throws TeamRepositoryException {
        // Create field descriptors
    	IFieldDescriptor remoteIterationKey = createFieldDescriptor("ITERATION_KEY", "ITERATION_ID", 
                FieldKind.LONG, 0);
        // The first four fields repeat those of the iteration fact but are new descriptor objects,
        // so changing one table's fields does not change the other's.
        IFieldDescriptor iterationItemId = createFieldDescriptor("ITERATION_ITEMID", "EXTERNAL_KEY2",
                FieldKind.UUID, 131073);
        IFieldDescriptor iterationName = createFieldDescriptor("ITERATION_NAME", "NAME",
                FieldKind.STRING, 2055);
        IFieldDescriptor iterationArchived = createFieldDescriptor("ITERATION_ARCHIVED", "ISSOFTDELETED",
                FieldKind.BOOLEAN, 8197);
        IFieldDescriptor iterationDevLineId = createFieldDescriptor("TIMELINE_ID", "TIMELINE_ID", 
                FieldKind.LONG, 1);
        
        // This is the only reference on the SMPL_ITER table; it has no project link.
        iterationDevLineId.setReference(devLineDimensionTable);
        
        // SMPL_ITER reads the same ODS ITERATION source as the fact table, giving a second view
        // with fewer fields.
        ITableDescriptor iterationDimensionTable = createTableDescriptor("SMPL_ITER", "ITERATION", getOdsSchema() + '.' + "ITERATION",
                new IFieldDescriptor[] { remoteIterationKey, iterationItemId, iterationName, iterationArchived, iterationDevLineId }, remoteIterationKey);
        
        return iterationDimensionTable;
    }
    
    /**
     * Builds a two-column lookup that joins project areas to contributors.
     */
    private ITableDescriptor createProjectMemberFact(final ITableDescriptor projectAreaDimensionTable, final ITableDescriptor contributorDimensionTable)
			throws TeamRepositoryException {
		// The field names here match the column names, unlike the dimension keys, whose field
		// names differ from their columns.
		final IFieldDescriptor remoteProjectKey = createFieldDescriptor("PROJECT_ID", "PROJECT_ID",
                FieldKind.LONG, 1);
    	final IFieldDescriptor remoteResourceKey = createFieldDescriptor("RESOURCE_ID", "RESOURCE_ID",
                FieldKind.LONG, 1);

        // Both fields are linked to dimension tables, so each lookup row connects one project
        // descriptor to one contributor descriptor.
        remoteProjectKey.setReference(projectAreaDimensionTable);
        remoteResourceKey.setReference(contributorDimensionTable);
        
        // null is passed as the key argument, so this table names no single key field.
        final ITableDescriptor projectMemberFactTable = createTableDescriptor("PROJECT_MEMBER", "PROJECT_MEMBER_LOOKUP",
                getOdsSchema() + '.' + "PROJECT_MEMBER_LOOKUP",
                new IFieldDescriptor[] { remoteProjectKey, remoteResourceKey }, 
                null);
        
        return projectMemberFactTable;
    }

    /**
     * Builds the team counterpart of the project member lookup, using the team and contributor
     * descriptors.
     */
    private ITableDescriptor createTeamMemberFact(final ITableDescriptor teamAreaDimensionTable, final ITableDescriptor contributorDimensionTable)
			throws TeamRepositoryException {
    	final IFieldDescriptor remoteTeamKey = createFieldDescriptor("TEAM_ID", "TEAM_ID",
                FieldKind.LONG, 1);
    	final IFieldDescriptor remoteResourceKey = createFieldDescriptor("RESOURCE_ID", "RESOURCE_ID",
                FieldKind.LONG, 1);

        remoteTeamKey.setReference(teamAreaDimensionTable);
        remoteResourceKey.setReference(contributorDimensionTable);
        
        // As with the project lookup, null is passed as the key argument.
        final ITableDescriptor teamMemberFactTable = createTableDescriptor("TEAM_MEMBER", "TEAM_MEMBER_LOOKUP",
                getOdsSchema() + '.' + "TEAM_MEMBER_LOOKUP",
                new IFieldDescriptor[] { remoteTeamKey, remoteResourceKey }, 
                null);
        
        return teamMemberFactTable;
    }
    
    /**
     * Create the Project Role Fact table.
     * 
     * @return the fact table descriptor.
     * @throws TeamRepositoryException
     */
	private ITableDescriptor createProjectRoleFact(final ITableDescriptor projectAreaDimensionTable)
			throws TeamRepositoryException {
    	// The role key is created first and is also passed as the table key, which lets the
    	// project role member table reference this table.
    	final IFieldDescriptor remoteProjectRoleKey = createFieldDescriptor("PROJECT_ROLE_ID", "PROJECT_ROLE_ID",
                FieldKind.LONG, 1);
    	final IFieldDescriptor projectRoleName = createFieldDescriptor("NAME", "NAME",
                FieldKind.STRING, 1);
    	final IFieldDescriptor projectRoleExternalId = createFieldDescriptor("EXTERNAL_ID", "EXTERNAL_ID",
                FieldKind.STRING, 1);
    	final IFieldDescriptor projectRoleProjectId = createFieldDescriptor("PROJECT_ID", "PROJECT_ID",
                FieldKind.LONG, 1);

    	// The project id is linked to the project area descriptor passed in by
    	// createTableDescriptors.
    	projectRoleProjectId.setReference(projectAreaDimensionTable);

        // The table is registered as PROJECT_ROLE over the ODS table of the same name, with four
        // fields.
        final ITableDescriptor projectRoleFactTable = createTableDescriptor("PROJECT_ROLE", "PROJECT_ROLE",
                getOdsSchema() + '.' + "PROJECT_ROLE",
                new IFieldDescriptor[] { remoteProjectRoleKey, projectRoleName, projectRoleExternalId, projectRoleProjectId }, 
                remoteProjectRoleKey);
        
        return projectRoleFactTable;
    }
	
	/**
     * Create the Team Role Fact table.
     * 
     * @return the fact table descriptor.
     * @throws TeamRepositoryException
     */
	private ITableDescriptor createTeamRoleFact(final ITableDescriptor teamAreaDimensionTable)
			throws TeamRepositoryException {
    	// The team role fields mirror the project role ones, with the team id in place of the
    	// project id.
    	final IFieldDescriptor remoteTeamRoleKey = createFieldDescriptor("TEAM_ROLE_ID", "TEAM_ROLE_ID",
                FieldKind.LONG, 1);
    	final IFieldDescriptor teamRoleName = createFieldDescriptor("NAME", "NAME",
                FieldKind.STRING, 1);
    	final IFieldDescriptor teamRoleExternalId = createFieldDescriptor("EXTERNAL_ID", "EXTERNAL_ID",
                FieldKind.STRING, 1);
    	final IFieldDescriptor teamRoleTeamId = createFieldDescriptor("TEAM_ID", "TEAM_ID",
                FieldKind.LONG, 1);
    	
    	// The team id is linked to the team area descriptor, so the team area table must be built
    	// first.
    	teamRoleTeamId.setReference(teamAreaDimensionTable);

        // remoteTeamRoleKey is named as the key so the team role member table can reference this
        // table.
        final ITableDescriptor teamRoleFactTable = createTableDescriptor("TEAM_ROLE", "TEAM_ROLE",
                getOdsSchema() + '.' + "TEAM_ROLE",
                new IFieldDescriptor[] { remoteTeamRoleKey, teamRoleName, teamRoleExternalId, teamRoleTeamId }, 
                remoteTeamRoleKey);
        
        return teamRoleFactTable;
    }
	
    /**
     * Create the Project Role Member Fact table. This associates a Contributor with a Role.
     * 
     * @return the fact table descriptor.
     * @throws TeamRepositoryException
     */
	private ITableDescriptor createProjectRoleMemberFact(final ITableDescriptor projectRoleFactTable, final ITableDescriptor contributorDimensionTable)
			throws TeamRepositoryException {
    	// This role field references a role table rather than a dimension, so a member row leads
    	// to the contributor and, through the role table, to the project area.
    	final IFieldDescriptor remoteProjectRoleKey = createFieldDescriptor("PROJECT_ROLE_ID", "PROJECT_ROLE_ID",
                FieldKind.LONG, 1);
    	final IFieldDescriptor remoteResourceKey = createFieldDescriptor("RESOURCE_ID", "RESOURCE_ID",
                FieldKind.LONG, 1);

    	// Both references point at descriptors built earlier in createTableDescriptors, the role
    	// table and the contributor table.
    	remoteProjectRoleKey.setReference(projectRoleFactTable);
    	remoteResourceKey.setReference(contributorDimensionTable);
        
        // The lookup passes null as its key argument, like the other member lookup tables.
        final ITableDescriptor projectRoleMemberFactTable = createTableDescriptor("PROJECT_ROLE_MEMBER", "PROJECT_ROLE_MEMBER_LOOKUP",
                getOdsSchema() + '.' + "PROJECT_ROLE_MEMBER_LOOKUP",
                new IFieldDescriptor[] { remoteProjectRoleKey, remoteResourceKey }, 
                null);
        
        return projectRoleMemberFactTable;
    }
	
    /**
     * Create the Team Role Member Fact table. This associates a Contributor with a Role.
     * 
     * @return the fact table descriptor.
     * @throws TeamRepositoryException
     */
	private ITableDescriptor createTeamRoleMemberFact(final ITableDescriptor teamRoleFactTable, final ITableDescriptor contributorDimensionTable)
			throws TeamRepositoryException {
    	// The team role member lookup mirrors the project one, linking team roles to contributors.
    	final IFieldDescriptor remoteTeamRoleKey = createFieldDescriptor("TEAM_ROLE_ID", "TEAM_ROLE_ID",
                FieldKind.LONG, 1);
    	final IFieldDescriptor remoteResourceKey = createFieldDescriptor("RESOURCE_ID", "RESOURCE_ID",
                FieldKind.LONG, 1);

    	// The role field is linked to the team role table built just before this call.
    	remoteTeamRoleKey.setReference(teamRoleFactTable);
    	remoteResourceKey.setReference(contributorDimensionTable);
        
        // The table is registered as TEAM_ROLE_MEMBER over the ODS TEAM_ROLE_MEMBER_LOOKUP table,
        // with no key field.
        final ITableDescriptor teamRoleMemberFactTable = createTableDescriptor("TEAM_ROLE_MEMBER", "TEAM_ROLE_MEMBER_LOOKUP",
                getOdsSchema() + '.' + "TEAM_ROLE_MEMBER_LOOKUP",
                new IFieldDescriptor[] { remoteTeamRoleKey, remoteResourceKey }, 
                null);
        
        return teamRoleMemberFactTable;
    }
}
