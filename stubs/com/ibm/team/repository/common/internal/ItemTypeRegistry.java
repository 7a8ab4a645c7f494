// Stand-in for the team server's API: the registry of item types.
package com.ibm.team.repository.common.internal;

import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.process.internal.common.query.BaseDevelopmentLineQueryModel;
import com.ibm.team.process.internal.common.query.BaseIterationQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;

/**
 * Holds the one instance of each known item type; the ITEM_TYPE constants of the item
 * interfaces are these instances.
 */
public final class ItemTypeRegistry implements IItemType.IRegistry {

    public static final ItemType CONTRIBUTOR = new ItemType("com.ibm.team.repository", "Contributor",
            ItemHandle.Contributor::new, () -> BaseContributorQueryModel.ContributorQueryModel.ROOT);

    public static final ItemType PROJECT_AREA = new ItemType("com.ibm.team.process", "ProjectArea",
            ItemHandle.ProjectArea::new, () -> BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT);

    public static final ItemType TEAM_AREA = new ItemType("com.ibm.team.process", "TeamArea",
            ItemHandle.TeamArea::new, () -> BaseTeamAreaQueryModel.TeamAreaQueryModel.ROOT);

    public static final ItemType DEVELOPMENT_LINE = new ItemType("com.ibm.team.process", "DevelopmentLine",
            ItemHandle.DevelopmentLine::new, () -> BaseDevelopmentLineQueryModel.DevelopmentLineQueryModel.ROOT);

    public static final ItemType ITERATION = new ItemType("com.ibm.team.process", "Iteration",
            ItemHandle.Iteration::new, () -> BaseIterationQueryModel.IterationQueryModel.ROOT);

    public static final ItemType LINK = new ItemType("com.ibm.team.links", "Link",
            ItemHandle.Link::new, () -> BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT);

    public static final ItemTypeRegistry INSTANCE = new ItemTypeRegistry();

    /**
     * This stub knows only these six item types, so getAllItemTypes and lookups by name find no
     * other type, unlike the real registry, which holds every item type its loaded components
     * register.
     */
    private final IItemType[] itemTypes = { CONTRIBUTOR, PROJECT_AREA, TEAM_AREA, DEVELOPMENT_LINE, ITERATION, LINK };

    private ItemTypeRegistry() {
    }

    public IItemType[] getAllItemTypes() {
        return itemTypes.clone();
    }
}
