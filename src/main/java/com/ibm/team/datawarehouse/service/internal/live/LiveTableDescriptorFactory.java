/*
 * Builds one table descriptor for each visible repository item type from that type's dynamic query
 * model. For each type that is not unmanaged, internal or application-managed, collectFields walks
 * the model's fields and follows references to a limited depth, filling an ordered map from field
 * descriptor to query field. The map's keys become the table's columns and its values become the
 * table's selection, in the same order. Numeric columns are summed, an extra count column is added
 * beside id fields, and a few fields of project areas, team areas, iterations and contributors get
 * extra flag bits.
 */
package com.ibm.team.datawarehouse.service.internal.live;

import com.ibm.team.datawarehouse.common.AggregationKind;
import com.ibm.team.datawarehouse.common.FieldKind;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.service.AbstractTableDescriptorFactory;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryModelField;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IField;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

public class LiveTableDescriptorFactory extends AbstractTableDescriptorFactory  {

	/**
	 * Creates the descriptors
	 */
	@Override
	protected void createTableDescriptors() throws TeamRepositoryException {
        IItemType[] allItemTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
        for (IItemType itemType : allItemTypes) {
        	if (isHidden(itemType))
        		continue;
        	// A LinkedHashMap keeps insertion order, so the column array and the selection list
        	// built below line up entry by entry.
        	Map<IFieldDescriptor,IField> fieldDescriptors = new LinkedHashMap<IFieldDescriptor,IField>();
			collectFields(itemType, fieldDescriptors);
			// A type whose model yields no supported field produces no table at all.
			if (!fieldDescriptors.isEmpty()) {
				Set<IFieldDescriptor> fields = fieldDescriptors.keySet();
				IFieldDescriptor[] fieldArray = fields.toArray(new IFieldDescriptor[fields.size()]);
				// The table name is the type's namespace URI and its name joined by a dot.
				IItemDescriptor table = createItemDescriptor(itemType.getNamespaceURI() + '.' + itemType.getName(), fieldArray);
				table.setItemType(itemType);
				for (IFieldDescriptor field : fieldArray) {
					// Each column adds its own query field to the selection, so the count column
					// selects the same id field it was derived from.
					table.getSelection().add(fieldDescriptors.get(field));
				}
			}
        }
    }

	private void collectFields (IItemType itemType, Map<IFieldDescriptor,IField> fields) throws TeamRepositoryException {
		IDynamicItemQueryModel queryModel = itemType.getQueryModel();
		// An item type without a query model contributes no fields, so no table is made for it.
		if (queryModel == null) return;
		// The walk starts with an empty prefix, an empty visited set, depth 2 and flag setting on,
		// so the item's own fields can get flags and one level of typed references is followed.
		collectFields(itemType, queryModel, fields, new LinkedList<String>(), new HashSet<IItemType>(), 2, true);
	}

	private void collectFields(IItemType itemType, IDynamicQueryModel model, Map<IFieldDescriptor, IField> fields,
			                   LinkedList<String> prefix, Set<IItemType> visited, int depth, boolean setFlags)
	                       throws TeamRepositoryException {
		// Depth is the number of reference levels still allowed; once it reaches 0 the walk stops.
		if (depth == 0) return;
		if (itemType != null) {
			// The visited set holds only the types on the current reference path, so a reference
			// back to an ancestor is not expanded again. The finally block removes the type so
			// that sibling branches can still visit it.
			if (visited.contains(itemType)) return;
			visited.add(itemType);
		}		
		try {
			IField countField = null;
			IFieldDescriptor countFieldDescriptor = null;
			for (String fieldName : model.getAllFields()) {
				IField field = model.getField(fieldName);
				if (field == null)
					continue;
				ElementType type = null;
				if (field instanceof AbstractQueryModelField) {
					AbstractQueryModelField queryModelField = (AbstractQueryModelField) field;
					type = queryModelField.getFieldType();
				}
				// Only AbstractQueryModelField instances whose element type getFieldKind maps
				// become columns; all other fields are skipped.
				if (type == null)
					continue;
				FieldKind kind = getFieldKind(type);
				if (kind == null) 
					continue;
				// The prefix is the reference path, so a prefix of [owner] and the field name
				// gives the column name "owner.name".
				StringBuffer buffer = new StringBuffer();
				for (String p : prefix) {
					buffer.append(p);
					buffer.append('.');
				}
				// Every column gets bit 1. The branches below are exclusive, so a field gains at
				// most one extra bit, and only when flags are enabled for this level.
				int flags = 1; 
				if (itemType != null && setFlags) {
					if (itemType == IProjectArea.ITEM_TYPE) {
						if (fieldName.equals(IItem.ITEM_ID_PROPERTY))
							flags |= 0x4000;
						else if (fieldName.equals("name"))
							flags |= 0x80;
						else if (fieldName.equals("archived"))
							flags |= 0x2000;
					} else if (itemType == ITeamArea.ITEM_TYPE) {
						if (fieldName.equals(IItem.ITEM_ID_PROPERTY))
							flags |= 0x8000;
						else if (fieldName.equals("name"))
							flags |= 0x100;
					} else if (itemType == IIteration.ITEM_TYPE) {
						if (fieldName.equals(IItem.ITEM_ID_PROPERTY))
							flags |= 0x20000;
						else if (fieldName.equals("name"))
							flags |= 0x800;
						else if (fieldName.equals("id"))
							flags |= 0x1000;
						else if (fieldName.equals("archived"))
							flags |= 0x2000;
					} else if (itemType == IContributor.ITEM_TYPE) {
						if (fieldName.equals(IItem.ITEM_ID_PROPERTY))
							flags |= 0x10000;
						else if (fieldName.equals(IContributor.NAME_PROPERTY))
							flags |= 0x200;
						else if (fieldName.equals(IContributor.USERID_PROPERTY))
							flags |= 0x400;
					}
				}
				IFieldDescriptor fieldDescriptor = createFieldDescriptor(buffer.toString() + fieldName, kind, flags);
				// Numeric kinds are aggregated by SUM; every other kind keeps whatever aggregation
				// createFieldDescriptor gives it.
				if (kind == FieldKind.INTEGER ||
					kind == FieldKind.LONG ||
					kind == FieldKind.FLOAT ||
					kind == FieldKind.DOUBLE ||
					kind == FieldKind.BIGDECIMAL)
					fieldDescriptor.setAggregationKind(AggregationKind.SUM);
				fields.put(fieldDescriptor, field);
				// The itemId UUID field of a typed model, or the helper internal id UUID field of
				// an untyped model, gets a companion LONG "liveRecordCount" column with COUNT
				// aggregation. If more than one field matches, the last one wins.
				if (itemType !=null && fieldName.equals(IItem.ITEM_ID_PROPERTY) && kind.equals(FieldKind.UUID) ||
					itemType == null && fieldName.equals(RepositoryPackage.eINSTANCE.getHelper_InternalId().getName()) && kind.equals(FieldKind.UUID)) 
				{
					countField = field;
					countFieldDescriptor = createFieldDescriptor(buffer.toString() + "liveRecordCount", FieldKind.LONG, 0);
					countFieldDescriptor.setAggregationKind(AggregationKind.COUNT);
				}
			}
			// The count column is added after the loop, so it follows every plain field of this
			// level in column order.
			if (countField != null && countFieldDescriptor != null) 
				fields.put(countFieldDescriptor, countField);
			for (String referenceName : model.getAllReferences()) {
				IDynamicQueryModel reference = model.getReference(referenceName);
				if (reference == null)
					continue;
				IItemType type = null;
				try {
					// any failure here leaves the reference untyped
					type = reference.getItemType();
				} catch (Exception e) {
				}
				// Flags pass down only through a single-valued EReference from a typed,
				// flag-setting parent to a typed target, so many-valued references never produce
				// flagged columns.
				boolean childSetFlags = false;
				if (setFlags && itemType != null && type != null) {
					EClass eClass = (EClass) itemType.getAdapter(EClass.class);
					if (eClass != null) {
						EStructuralFeature feature = eClass.getEStructuralFeature(referenceName);
						if (feature != null && feature instanceof EReference && !((EReference) feature).isMany())
							childSetFlags = true;
					}
				}
				prefix.addLast(referenceName);
				// An untyped parent does not use up depth. At depth 2, a typed item's reference
				// recurses with depth 1, and that model's own references then recurse with depth 0
				// and stop.
				collectFields(type, reference, fields, prefix, visited, itemType == null ? depth : depth-1, childSetFlags);
				// Removing the segment restores the prefix before the next sibling reference is
				// walked.
				prefix.removeLast();
			}
		} finally {
			if (itemType != null) 
				visited.remove(itemType);
		}
	}
	
	/**
	 * Element types not listed here map to null, which the caller treats as unsupported.
	 */
	private FieldKind getFieldKind(ElementType type) {
		FieldKind kind = null;
		if (type.equals(ElementType.BOOLEAN_LITERAL))
			kind = FieldKind.BOOLEAN;
		else if (type.equals(ElementType.INT_LITERAL))
			kind = FieldKind.INTEGER;
		else if (type.equals(ElementType.LONG_LITERAL))
			kind = FieldKind.LONG;
		else if (type.equals(ElementType.BIG_DECIMAL_LITERAL))
			kind = FieldKind.BIGDECIMAL;
		else if (type.equals(ElementType.STRING_LITERAL))
			kind = FieldKind.STRING;
		else if (type.equals(ElementType.DATE_TIME_LITERAL))
			kind = FieldKind.TIMESTAMP;
		else if (type.equals(ElementType.UUID_LITERAL))
			kind = FieldKind.UUID;
		else if (type.equals(ElementType.ENUM_LITERAL))
			kind = FieldKind.ENUM;
		return kind;
	}
	
	private static boolean isHidden(IItemType type) {
		// A type is hidden if any one of the three conditions holds.
		if (type.isUnmanaged() || type.isInternal() || type.isApplicationManaged())
			return true;
		return false;
	}

}
