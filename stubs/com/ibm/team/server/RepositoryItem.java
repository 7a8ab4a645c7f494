// Stand-in for the team server's API: the repository items (contributors, process areas, development lines, iterations, links).
package com.ibm.team.server;

import com.ibm.team.links.common.ILink;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.ItemHandle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A repository item: its handle and its properties, named as the fields and references of its
 * type's query model ({@code itemId}, {@code modified}, {@code name}, {@code projectArea}, ...).
 * A property holds a plain value (String, Boolean, Timestamp, UUID), the handle of another item,
 * a list of handles, or a map of a helper object's properties (a link end). The nested classes
 * are the items of the known types; their getters read the properties.
 */
public class RepositoryItem extends ItemHandle implements IItem {

    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public RepositoryItem(IItemType itemType, UUID itemId, Timestamp modified) {
        super(itemType, itemId);
        properties.put(ITEM_ID_PROPERTY, itemId);
        properties.put("modified", modified);
    }

    /** @return the property of that name, or null */
    public Object get(String name) {
        return properties.get(name);
    }

    void set(String name, Object value) {
        properties.put(name, value);
    }

    /** @return a handle of this item (not the item itself) */
    public IItemHandle handle() {
        return getItemType().createItemHandle(getItemId(), null);
    }

    String getString(String name) {
        return (String) properties.get(name);
    }

    boolean is(String name) {
        return Boolean.TRUE.equals(properties.get(name));
    }

    @SuppressWarnings("unchecked")
    <T> List<T> list(String name) {
        Object value = properties.get(name);
        return value == null ? Collections.<T>emptyList() : (List<T>) value;
    }

    @SuppressWarnings("unchecked")
    <T> void add(String name, T value) {
        List<T> list = (List<T>) properties.get(name);
        if (list == null) {
            list = new ArrayList<T>();
            properties.put(name, list);
        }
        list.add(value);
    }

    /** A contributor (user). */
    public static class Contributor extends RepositoryItem implements IContributor {
        public Contributor(UUID itemId, Timestamp modified) {
            super(ITEM_TYPE, itemId, modified);
        }

        public String getUserId() {
            return getString(USERID_PROPERTY);
        }

        public String getName() {
            return getString(NAME_PROPERTY);
        }

        public String getEmailAddress() {
            return getString("emailAddress");
        }

        public boolean isArchived() {
            return is("archived");
        }
    }

    /** A project area or team area: members with their roles. */
    public abstract static class ProcessArea extends RepositoryItem {

        private final Map<IContributorHandle, List<String>> roles = new LinkedHashMap<IContributorHandle, List<String>>();

        ProcessArea(IItemType itemType, UUID itemId, Timestamp modified) {
            super(itemType, itemId, modified);
        }

        public String getName() {
            return getString("name");
        }

        public boolean isArchived() {
            return is("archived");
        }

        /** @return the members, in the order of the items file */
        public IContributorHandle[] getMembers() {
            return roles.keySet().toArray(new IContributorHandle[0]);
        }

        /** @return the role ids the member holds in this area (empty for a non-member) */
        public List<String> getRoles(IContributorHandle member) {
            List<String> memberRoles = roles.get(member);
            return memberRoles == null ? Collections.<String>emptyList() : Collections.unmodifiableList(memberRoles);
        }

        void addMember(IContributorHandle member, List<String> memberRoles) {
            roles.put(member, new ArrayList<String>(memberRoles));
        }
    }

    /** A project area: its team area tree, development lines and process data. */
    public static class ProjectArea extends ProcessArea implements IProjectArea {

        private final Hierarchy hierarchy = new Hierarchy();

        private Map<String, String> processData;

        public ProjectArea(UUID itemId, Timestamp modified) {
            super(ITEM_TYPE, itemId, modified);
        }

        public ITeamAreaHierarchy getTeamAreaHierarchySnapshot() {
            return hierarchy;
        }

        public IDevelopmentLineHandle[] getDevelopmentLines() {
            return this.<IDevelopmentLineHandle>list("developmentLines").toArray(new IDevelopmentLineHandle[0]);
        }

        public Map getProcessData() {
            return processData;
        }

        void setProcessData(Map<String, String> processData) {
            this.processData = processData;
        }

        Hierarchy hierarchy() {
            return hierarchy;
        }
    }

    /** The team area tree of a project area. */
    static class Hierarchy implements ITeamAreaHierarchy {

        private final List<ITeamAreaHandle> roots = new ArrayList<ITeamAreaHandle>();

        private final Map<ITeamAreaHandle, List<ITeamAreaHandle>> children = new HashMap<ITeamAreaHandle, List<ITeamAreaHandle>>();

        public Collection getRoots() {
            return Collections.unmodifiableList(roots);
        }

        public Collection getChildren(ITeamAreaHandle teamArea) {
            List<ITeamAreaHandle> list = children.get(teamArea);
            return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
        }

        void add(ITeamAreaHandle parent, ITeamAreaHandle teamArea) {
            if (parent == null) {
                roots.add(teamArea);
            } else {
                children.computeIfAbsent(parent, p -> new ArrayList<ITeamAreaHandle>()).add(teamArea);
            }
        }
    }

    /** A team area: property {@code projectArea}, members in {@code contributors}. */
    public static class TeamArea extends ProcessArea implements ITeamArea {
        public TeamArea(UUID itemId, Timestamp modified) {
            super(ITEM_TYPE, itemId, modified);
        }

        @Override
        void addMember(IContributorHandle member, List<String> memberRoles) {
            super.addMember(member, memberRoles);
            add("contributors", member);
        }
    }

    /** A development line of a project area: its top-level iterations. */
    public static class DevelopmentLine extends RepositoryItem implements IDevelopmentLine {
        public DevelopmentLine(UUID itemId, Timestamp modified) {
            super(ITEM_TYPE, itemId, modified);
        }

        public String getName() {
            return getString("name");
        }

        public boolean isArchived() {
            return is("archived");
        }

        public IIterationHandle[] getIterations() {
            return this.<IIterationHandle>list("iterations").toArray(new IIterationHandle[0]);
        }
    }

    /** An iteration: properties {@code developmentLine} and {@code parent}; its child iterations. */
    public static class Iteration extends RepositoryItem implements IIteration {
        public Iteration(UUID itemId, Timestamp modified) {
            super(ITEM_TYPE, itemId, modified);
        }

        public String getId() {
            return getString("id");
        }

        public String getName() {
            return getString("name");
        }

        public boolean hasDeliverable() {
            return is("hasDeliverable");
        }

        public boolean isArchived() {
            return is("archived");
        }

        public Date getStartDate() {
            return (Date) get("startDate");
        }

        public Date getEndDate() {
            return (Date) get("endDate");
        }

        public IIterationHandle[] getChildren() {
            return this.<IIterationHandle>list("children").toArray(new IIterationHandle[0]);
        }
    }

    /** A link: {@code name} is the link type; {@code sourceRef} and {@code targetRef} are its ends. */
    public static class Link extends RepositoryItem implements ILink {
        public Link(UUID itemId, Timestamp modified) {
            super(ITEM_TYPE, itemId, modified);
        }
    }
}
