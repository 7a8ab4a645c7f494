/*
 * Declares the common data warehouse schema: a time dimension; contributor, project area, team
 * area and development line dimensions; an iteration table with a reduced view over it; snapshot
 * and per-table size facts; and two item-backed tables filled from repository queries over team
 * areas and links. createTableDescriptors calls each private builder once, in a fixed order. It
 * passes the descriptors some builders return into later builders, so that reference fields and
 * the view's SQL point at tables that were already built. Plain tables are built from a field
 * array plus a key field, while the item-backed ones instead carry an item type and a list of
 * query-model fields to select.
 */
package com.ibm.team.datawarehouse.service.internal.common;

import com.ibm.team.datawarehouse.common.AggregationKind;
import com.ibm.team.datawarehouse.common.FieldKind;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.IViewDescriptor;
import com.ibm.team.datawarehouse.service.AbstractTableDescriptorFactory;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.ast.IField;

import java.util.List;

public class CommonTableDescriptorFactory extends AbstractTableDescriptorFactory {

    /**
     * The order follows the dependencies: TIME comes before SNAPSHOT, SNAPSHOT before TABLE,
     * PROJECT_AREA before ITERATION, and ITERATION before the SMPL_ITER view, because each later
     * builder takes the earlier descriptor as an argument. The descriptors returned by the
     * contributor, live contributor, team area, links and development line builders are not kept,
     * since nothing else here refers to them.
     */
    @Override
    protected void createTableDescriptors() throws TeamRepositoryException {

        // Time dimension
        ITableDescriptor timeDimensionTable = createTimeDimension();

        // Contributor dimension
        createContributorDimension();
        
        // Live contributor dimension, read from team area items
        createLiveContributorDimension();

        // Project area dimension
        ITableDescriptor projectAreaDimensionTable = createProjectAreaDimension();

        // Team area dimension
        createTeamAreaDimension();

        // Iteration fact 
        ITableDescriptor iterationFactTable = createIterationFact(projectAreaDimensionTable);

        // Iteration dimension
        createIterationDimension(iterationFactTable);

        // Snapshot fact
        ITableDescriptor snapshotFact = createSnapshotFact(timeDimensionTable);

        // Table fact
        createTableFact(snapshotFact);

        // Live Links table
        createLiveLinksFact();

        // Development Lines dimensions
        createDevLineDimension();

    }

    /**
     * Builds TIME keyed by TIME_ID, which SNAPSHOT.TIME_ID later references; the full TIMESTAMP
     * sits beside DAY, WEEK, MONTH and YEAR, which are stored as separate integer columns.
     */
    private ITableDescriptor createTimeDimension() throws TeamRepositoryException {
        
        // Fields
        IFieldDescriptor timeId = createFieldDescriptor("TIME_ID", FieldKind.LONG, 0);
        IFieldDescriptor timestamp = createFieldDescriptor("TIMESTAMP", FieldKind.TIMESTAMP, 21);
        IFieldDescriptor day = createFieldDescriptor("DAY", FieldKind.INTEGER, 1);
        IFieldDescriptor week = createFieldDescriptor("WEEK", FieldKind.INTEGER, 1);
        IFieldDescriptor month = createFieldDescriptor("MONTH", FieldKind.INTEGER, 1);
        IFieldDescriptor year = createFieldDescriptor("YEAR", FieldKind.INTEGER, 1);

        // Create table descriptor
        ITableDescriptor timeDimensionTable = 
            createTableDescriptor("TIME", new IFieldDescriptor[] { timeId, timestamp, day, week, month, year }, timeId);
        
        return timeDimensionTable;
    }

    /**
     * Builds the CONTRIBUTOR dimension from a plain field array keyed by CONTRIBUTOR_ITEMID;
     * unlike LIVE_CONTRIBUTOR, it has no item type or query selection attached here.
     */
    private ITableDescriptor createContributorDimension() throws TeamRepositoryException {

        // Fields
        IFieldDescriptor contributorItemId = createFieldDescriptor("CONTRIBUTOR_ITEMID", FieldKind.UUID, 65536);
        IFieldDescriptor contributorUserId = createFieldDescriptor("CONTRIBUTOR_USERID", FieldKind.STRING, 1027);
        IFieldDescriptor contributorName = createFieldDescriptor("CONTRIBUTOR_NAME", FieldKind.STRING, 515);        
        IFieldDescriptor contributorArchived = createFieldDescriptor("CONTRIBUTOR_ARCHIVED", FieldKind.BOOLEAN, 1);

        // Create table descriptor
        ITableDescriptor contributorDimensionTable = 
            createTableDescriptor("CONTRIBUTOR", new IFieldDescriptor[] { contributorItemId, contributorUserId, contributorName, contributorArchived }, contributorItemId);
                        
        return contributorDimensionTable;
    }
    
    
    /**
     * Builds LIVE_CONTRIBUTOR as an item descriptor rather than a keyed table, combining
     * contributor, project area and team area columns in one row; no key field is passed.
     */
    private ITableDescriptor createLiveContributorDimension() throws TeamRepositoryException {

        // Fields
        IFieldDescriptor contributorItemId = createFieldDescriptor("CONTRIBUTOR_ITEMID", FieldKind.UUID, 65539);
        IFieldDescriptor contributorUserId = createFieldDescriptor("CONTRIBUTOR_USERID", FieldKind.STRING, 1027);
        IFieldDescriptor contributorName = createFieldDescriptor("CONTRIBUTOR_NAME", FieldKind.STRING, 515); 
        IFieldDescriptor contributorArchived = createFieldDescriptor("CONTRIBUTOR_ARCHIVED", FieldKind.BOOLEAN, 1);
        
        IFieldDescriptor projectAreaItemId = createFieldDescriptor("PROJECT_AREA_ITEMID", FieldKind.UUID, 16391);        
        IFieldDescriptor projectAreaName = createFieldDescriptor("PROJECT_AREA_NAME", FieldKind.STRING, 135);                
        IFieldDescriptor projectAreaArchived = createFieldDescriptor("PROJECT_AREA_ARCHIVED", FieldKind.BOOLEAN, 8193);
                
        IFieldDescriptor teamAreaItemId = createFieldDescriptor("TEAM_AREA_ITEMID", FieldKind.UUID, 32775);
        IFieldDescriptor teamAreaName = createFieldDescriptor("TEAM_AREA_NAME", FieldKind.STRING, 263);                
        IFieldDescriptor teamAreaArchived = createFieldDescriptor("TEAM_AREA_ARCHIVED", FieldKind.BOOLEAN, 1);

        IItemDescriptor liveContributorDimensionTable = 
                createItemDescriptor("LIVE_CONTRIBUTOR", 
                    new IFieldDescriptor[] { 
                        contributorItemId, contributorUserId, contributorName, contributorArchived,
                        projectAreaItemId, projectAreaName, projectAreaArchived,
                        teamAreaItemId, teamAreaName, teamAreaArchived
                    });
        
        // Ties the descriptor to team area items, so the selection below is expressed starting
        // from a team area.
        liveContributorDimensionTable.setItemType(ITeamArea.ITEM_TYPE);
        
        // ROOT is the starting point of the team area query model; contributors() and
        // projectArea() navigate from it to the related items.
        BaseTeamAreaQueryModel.TeamAreaQueryModel model = BaseTeamAreaQueryModel.TeamAreaQueryModel.ROOT;
        
        // The selection is the descriptor's own list, filled in place, in the same order as the
        // field array above: four contributor fields, three project area fields, then the team
        // area's own item id, name and archived flag. Adding or moving a column means changing
        // both lists in step.
        List<IField> selection = liveContributorDimensionTable.getSelection();
        selection.add(model.contributors().itemId());
        selection.add(model.contributors().userId());
        selection.add(model.contributors().name());
        selection.add(model.contributors().archived());                
        selection.add(model.projectArea().itemId());
        selection.add(model.projectArea().name());
        selection.add(model.projectArea().archived());
        selection.add(model.itemId());
        selection.add(model.name());
        selection.add(model.archived());
       
        return liveContributorDimensionTable;
    }

    /**
     * Builds PROJECT_AREA keyed by PROJECT_AREA_ITEMID; the returned descriptor is the one that
     * ITERATION.PROJECT_AREA_ID references.
     */
    private ITableDescriptor createProjectAreaDimension() throws TeamRepositoryException {
        
        // Fields
        IFieldDescriptor projectAreaItemId = createFieldDescriptor("PROJECT_AREA_ITEMID", FieldKind.UUID, 16384);
        IFieldDescriptor projectAreaName = createFieldDescriptor("PROJECT_AREA_NAME", FieldKind.STRING, 131);        
        IFieldDescriptor projectAreaArchived = createFieldDescriptor("PROJECT_AREA_ARCHIVED", FieldKind.BOOLEAN, 8193);
        
        // Create table descriptor
        ITableDescriptor projectAreaDimensionTable = 
            createTableDescriptor("PROJECT_AREA", new IFieldDescriptor[] { projectAreaItemId, projectAreaName, projectAreaArchived }, projectAreaItemId);
                        
        return projectAreaDimensionTable;
    }

    /**
     * Builds TEAM_AREA keyed by TEAM_AREA_ITEMID as a plain table; createTableDescriptors does not
     * use its return value.
     */
    private ITableDescriptor createTeamAreaDimension() throws TeamRepositoryException {

        // Fields
        IFieldDescriptor teamAreaItemId = createFieldDescriptor("TEAM_AREA_ITEMID", FieldKind.UUID, 32768);
        IFieldDescriptor teamAreaName = createFieldDescriptor("TEAM_AREA_NAME", FieldKind.STRING, 323);        
        IFieldDescriptor teamAreaArchived = createFieldDescriptor("TEAM_AREA_ARCHIVED", FieldKind.BOOLEAN, 1);

        // Create table descriptor
        ITableDescriptor teamAreaDimensionTable = 
            createTableDescriptor("TEAM_AREA",
                new IFieldDescriptor[] { teamAreaItemId, teamAreaName, teamAreaArchived },
                teamAreaItemId);

        return teamAreaDimensionTable;
    }

    /**
     * Builds DEV_LINE keyed by DEV_LINE_ITEMID, with a name and an archived flag; it is created
     * last and nothing here references it.
     */
    private ITableDescriptor createDevLineDimension() throws TeamRepositoryException {
        // Fields
        IFieldDescriptor devLineItemId = createFieldDescriptor("DEV_LINE_ITEMID", FieldKind.UUID, 0);
        IFieldDescriptor devLineName = createFieldDescriptor("DEV_LINE_NAME", FieldKind.STRING, 1);        
        IFieldDescriptor devLineArchived = createFieldDescriptor("DEV_LINE_ARCHIVED", FieldKind.BOOLEAN, 1);
        
        // Create table descriptor
        ITableDescriptor devLineDimensionTable = 
            createTableDescriptor("DEV_LINE", new IFieldDescriptor[] { devLineItemId, devLineName, devLineArchived }, devLineItemId);
                        
        return devLineDimensionTable;
    }

    /**
     * Builds ITERATION keyed by ITERATION_ITEMID. The caller must pass the PROJECT_AREA
     * descriptor, which becomes the target of PROJECT_AREA_ID.
     */
    private ITableDescriptor createIterationFact(ITableDescriptor projectAreaDimensionTable) throws TeamRepositoryException {

        //Fields
        IFieldDescriptor iterationItemId = createFieldDescriptor("ITERATION_ITEMID", FieldKind.UUID, 131072);
        IFieldDescriptor iterationId = createFieldDescriptor("ITERATION_ID", FieldKind.STRING, 4103);
        IFieldDescriptor iterationName = createFieldDescriptor("ITERATION_NAME", FieldKind.STRING, 2055);
        IFieldDescriptor iterationArchived = createFieldDescriptor("ITERATION_ARCHIVED", FieldKind.BOOLEAN, 8197);
        IFieldDescriptor iterationProjectAreaId = createFieldDescriptor("PROJECT_AREA_ID", FieldKind.UUID, 1);
        // STARTDATE, ENDDATE and ITERATION_ID are kept only in this table; the SMPL_ITER view
        // built over it leaves them out, along with PROJECT_AREA_ID.
        IFieldDescriptor iterationStartDate = createFieldDescriptor("STARTDATE", FieldKind.TIMESTAMP, 5);
        IFieldDescriptor iterationEndDate = createFieldDescriptor("ENDDATE", FieldKind.TIMESTAMP, 5);
                
        //sets this iteration's project area as a reference to the one created by the project area dimension.
        iterationProjectAreaId.setReference(projectAreaDimensionTable);
        
        // Create fact table descriptor
        ITableDescriptor iterationFactTable = 
                createTableDescriptor("ITERATION", 
                                      new IFieldDescriptor[] { iterationItemId, iterationId, iterationName, iterationArchived, iterationProjectAreaId, iterationStartDate, iterationEndDate },
                                      iterationItemId);
        
        return iterationFactTable;
    }
    
    /**
     * Builds SMPL_ITER as a view over ITERATION rather than a stored table, exposing only the item
     * id, name and archived flag, keyed by ITERATION_ITEMID.
     */
    private IViewDescriptor createIterationDimension(ITableDescriptor iterationFactTable) throws TeamRepositoryException {
     // Fields
        IFieldDescriptor iterationItemId = createFieldDescriptor("ITERATION_ITEMID", FieldKind.UUID, 131073);
        IFieldDescriptor iterationName = createFieldDescriptor("ITERATION_NAME", FieldKind.STRING, 2051);
        IFieldDescriptor iterationArchived = createFieldDescriptor("ITERATION_ARCHIVED", FieldKind.BOOLEAN, 8193);
        
        // Create view descriptor
        IViewDescriptor iterationDimension = 
                createViewDescriptor("SMPL_ITER", new IFieldDescriptor[] { iterationItemId, iterationName, iterationArchived }, iterationItemId);
        
        // Select
        String select = "SELECT " + 
                            "I." + iterationFactTable.getFieldDescriptor("ITERATION_ITEMID").getDbName() + " AS " + iterationItemId.getDbName() + ", " +
                            "I." + iterationFactTable.getFieldDescriptor("ITERATION_NAME").getDbName() + " AS " + iterationName.getDbName() + ", " +
                            "I." + iterationFactTable.getFieldDescriptor("ITERATION_ARCHIVED").getDbName() + " AS " + iterationArchived.getDbName() + " " +
                        "FROM " + iterationFactTable.getQualifiedDbName() + " I";
                
        iterationDimension.setSelect(select);
        
        return iterationDimension;
    }

    /**
     * Builds SNAPSHOT keyed by FACT_ID; TIME_ID references the TIME descriptor passed in, so TIME
     * must be created first.
     */
    private ITableDescriptor createSnapshotFact(ITableDescriptor timeDimension) throws TeamRepositoryException {
        
        // Fields
        IFieldDescriptor factId = createFieldDescriptor("FACT_ID", FieldKind.LONG, 0);
        IFieldDescriptor timeId = createFieldDescriptor("TIME_ID", FieldKind.LONG, 1);
        IFieldDescriptor name = createFieldDescriptor("SNAPSHOT_NAME", FieldKind.STRING, 7);
        
        // Link with time dimension
        timeId.setReference(timeDimension);
        
        // Create fact table descriptor
        ITableDescriptor snapshotFactTable = 
            createTableDescriptor("SNAPSHOT", new IFieldDescriptor[] { factId, timeId, name }, factId);
                        
        return snapshotFactTable;
    }

    /**
     * Builds TABLE keyed by its own FACT_ID; each row carries a table name with its total size and
     * row count.
     */
    private ITableDescriptor createTableFact(ITableDescriptor snapshotFact) throws TeamRepositoryException {
        
        // Fields
        IFieldDescriptor factId = createFieldDescriptor("FACT_ID", FieldKind.LONG, 524288);
        // SNAPSHOT_ID references the SNAPSHOT descriptor passed in, so each TABLE row hangs off a
        // snapshot, which in turn hangs off TIME.
        IFieldDescriptor snapshotId = createFieldDescriptor("SNAPSHOT_ID", FieldKind.LONG, 1);
        IFieldDescriptor tableName = createFieldDescriptor("TABLE_NAME", FieldKind.STRING, 7);        
        IFieldDescriptor totalSize = createFieldDescriptor("TOTAL_SIZE", FieldKind.LONG, 4);        
        IFieldDescriptor rowCount = createFieldDescriptor("ROW_COUNT", FieldKind.LONG, 4);
        
        // Link with snapshot fact table
        snapshotId.setReference(snapshotFact);
        
        // Set aggregation kinds
        totalSize.setAggregationKind(AggregationKind.SUM);
        // Only the two numeric measures are set to SUM; the key, reference and name fields keep
        // whatever aggregation kind createFieldDescriptor gave them.
        rowCount.setAggregationKind(AggregationKind.SUM);
        

        // Create fact table descriptor
        ITableDescriptor tableFactTable = 
            createTableDescriptor("TABLE", new IFieldDescriptor[] { factId, snapshotId, tableName, totalSize, rowCount }, factId);
                        
        return tableFactTable;
    }
    
    /**
     * Builds LINKS as an item descriptor with no key field; each row holds one link's type name
     * and the item id and URI of both of its ends.
     */
    private ITableDescriptor createLiveLinksFact() throws TeamRepositoryException {
        
        // Fields
        IFieldDescriptor linkType = createFieldDescriptor("LINK_TYPE", FieldKind.STRING, 1);
        IFieldDescriptor sourceItemId = createFieldDescriptor("SOURCE_ITEMID", FieldKind.UUID, 1);
        IFieldDescriptor sourceURI = createFieldDescriptor("SOURCE_URI", FieldKind.STRING, 1);
        IFieldDescriptor targetItemId = createFieldDescriptor("TARGET_ITEMID", FieldKind.UUID, 1);
        IFieldDescriptor targetURI = createFieldDescriptor("TARGET_URI", FieldKind.STRING, 1);

        
        IItemDescriptor liveLinksFactTable =
            createItemDescriptor("LINKS", 
                new IFieldDescriptor[] { linkType, sourceItemId, sourceURI, targetItemId, targetURI });
        
        // Sets the item type to links, so the selection below is read from the auditable link
        // query model starting at its ROOT.
        liveLinksFactTable.setItemType(ILink.ITEM_TYPE);
        
        BaseAuditableLinkQueryModel.AuditableLinkQueryModel model = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
        
        // Filled in the same order as the field array: name() feeds LINK_TYPE, then come the
        // referenced item's id and the reference URI, first for the source reference and then for
        // the target reference.
        List<IField> selection = liveLinksFactTable.getSelection();
        selection.add(model.name());
        selection.add(model.sourceRef().referencedItem().itemId());
        selection.add(model.sourceRef().uri());
        selection.add(model.targetRef().referencedItem().itemId());
        selection.add(model.targetRef().uri());
                
        return liveLinksFactTable;
    }

}
