/*
 * Presents a snapshot descriptor as a database schema made of tables and views, built lazily from
 * the descriptor on the first call to getTables or getViews. Inner classes wrap each descriptor as
 * a table, column, key, index or view, and every wrapper reports its owning table or this schema.
 * Tables build their columns, primary key and indices on first access in the same lazy,
 * synchronized way, then reuse the filled lists.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IIndexDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.common.IKeyDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.IViewDescriptor;
import com.ibm.team.datawarehouse.service.internal.util.Util;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.IEnhancedTable;
import com.ibm.team.repository.service.db.provider.IEnhancedView;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.IPrimaryKey;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.db.provider.IView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnapshotSchema implements ISchema {

	private final ISnapshotDescriptor snapshotDescriptor;
	private final List<ITable> tables;
	private final List<IView> views;

	/**
	 * Set only after both passes finish, so a caller that was waiting on the lock finds complete
	 * lists when it enters initSchema.
	 */
	private boolean schemaInited = false;

	public SnapshotSchema(ISnapshotDescriptor snapshotDescriptor) throws TeamRepositoryException {
		this.snapshotDescriptor = snapshotDescriptor;
		this.tables = new ArrayList<ITable>();
		this.views = new ArrayList<IView>();
	}

	@Override
	public List<ITable> getTables() {
		// The internal list itself is returned, filled on the first call; later calls return the
		// same list.
		initSchema();
		return tables;
	}

	@Override
	public List<IView> getViews() {
		initSchema();
		return views;
	}

	@Override
	public String getName() {
		return snapshotDescriptor.getDbName();
	}

	public boolean isVirtual() {
		return snapshotDescriptor.isVirtual();
	}

	/**
	 * The flag check runs under the lock, so concurrent first calls fill the lists once instead of
	 * adding each table twice.
	 */
	private synchronized void initSchema() {
		if (schemaInited)
			return;

		// View, item and data descriptors are skipped here; every other table descriptor becomes a
		// SnapshotTable. A table that fails to construct is logged and left out, so the remaining
		// tables are still listed.
		for (ITableDescriptor tableDescriptor : snapshotDescriptor.getTableDescriptors()) {
			if (tableDescriptor instanceof IViewDescriptor) {
				continue;
			} else if (tableDescriptor instanceof IItemDescriptor) {
				continue;
			} else if (tableDescriptor instanceof IDataDescriptor) {
				continue;
			} else {
				try {
					tables.add(new SnapshotTable(tableDescriptor));
				} catch (TeamRepositoryException e) {
					Util.getLog().error(e.getMessage(), e);
				}
			}
		}

		// A second pass turns only view descriptors into views, keeping their descriptor order.
		for (ITableDescriptor tableDesc : snapshotDescriptor.getTableDescriptors()) {
			if (tableDesc instanceof IViewDescriptor) {
				views.add(new SnapshotView((IViewDescriptor) tableDesc));
			}
		}

		schemaInited = true;
	}

	private class SnapshotTable implements IEnhancedTable {

		private final ITableDescriptor tableDescriptor;

		private final List<IColumn> columns;

		private final List<IIndex> indices;

		/**
		 * Stays null when the table has no key descriptor or when its key field gets no column.
		 */
		private IPrimaryKey key;

		private boolean tableInited;

		public SnapshotTable(ITableDescriptor tableDescriptor) throws TeamRepositoryException {
			this.tableInited = false;
			this.tableDescriptor = tableDescriptor;
			this.columns = new ArrayList<IColumn>();
			this.indices = new ArrayList<IIndex>();
		}

		@Override
		public List<IColumn> getColumns() {
			initTable();
			return columns;
		}

		@Override
		public List<IIndex> getIndices() {
			initTable();
			return indices;
		}

		@Override
		public IPrimaryKey getPrimaryKey() {
			initTable();
			return key;
		}

		@Override
		public String getName() {
			return tableDescriptor.getDbName();
		}

		@Override
		public String getLogicalName() {
			return tableDescriptor.getName();
		}

		@Override
		public ISchema getSchema() {
			return SnapshotSchema.this;
		}

		/**
		 * Builds columns in field order, picks the primary key, and resolves index fields to those
		 * columns through the field-to-column map; the key is stored only at the end and the flag
		 * is set last.
		 */
		private synchronized void initTable() {
			if (tableInited)
				return;

			IPrimaryKey key = null;
			List<IFieldDescriptor> fields = tableDescriptor.getFieldDescriptors();
			Map<IFieldDescriptor, IColumn> map = new HashMap<IFieldDescriptor, IColumn>(fields.size());
			IKeyDescriptor keyDescriptor = tableDescriptor.getKeyDescriptor();
			for (IFieldDescriptor field : fields) {
				// fields carrying flag 0x100000 get no column
				if ((field.getFlags() & 0x100000) != 0)
					continue;

				IColumn column = new SnapshotColumn(field);
				columns.add(column);
				map.put(field, column);

				if (keyDescriptor != null) {
					// The key field is matched by identity, not equals, so it has to be the same
					// descriptor object that appears in the field list.
					if (keyDescriptor.getFieldDescriptor() == field) {
						key = new SnapshotKey(column, keyDescriptor.getDbName());
					}
				}
			}

			for (IIndexDescriptor index : tableDescriptor.getIndexDescriptors()) {
				List<IColumn> indexColumns = new ArrayList<IColumn>(index.getFieldDescriptors().size());
				for (IFieldDescriptor field : index.getFieldDescriptors()) {
					// Fields skipped above have no column, so they drop out of the index: for
					// fields a, b, c with b skipped, an index on (b, c) holds only c, and an index
					// on b alone ends up with no columns.
					IColumn column = map.get(field);
					if (column != null) {
						indexColumns.add(column);
					}
				}

				indices.add(new SnapshotIndex(indexColumns, index.getDbName()));
			}
			this.key = key;
			tableInited = true;
		}

		private class SnapshotKey implements IPrimaryKey {
			private final IColumn column;
			private final String name;

			public SnapshotKey(IColumn column, String name) {
				this.column = column;
				this.name = name;
			}

			@Override
			public List<IColumn> getColumns() {
				// A key built here always has exactly one column.
				return Collections.singletonList(column);
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public ITable getTable() {
				return SnapshotTable.this;
			}
		}

		private class SnapshotColumn implements IColumn {
			private final IFieldDescriptor fieldDescriptor;

			public SnapshotColumn(IFieldDescriptor fieldDescriptor) {
				this.fieldDescriptor = fieldDescriptor;
			}

			@Override
			public String getDbType() {
				return fieldDescriptor.getFieldDbKind();
			}

			@Override
			public String getName() {
				return fieldDescriptor.getDbName();
			}

			@Override
			public ITable getTable() {
				return SnapshotTable.this;
			}

			@Override
			public boolean isNullable() {
				// Every column reports non-nullable without consulting the field descriptor.
				return false;
			}
		}

		private class SnapshotIndex implements IIndex {

			private final List<IColumn> columns;
			private final String name;

			public SnapshotIndex(List<IColumn> columns, String name) {
				this.columns = columns;
				this.name = name;
			}

			@Override
			public List<IColumn> getColumns() {
				return columns;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public ITable getTable() {
				return SnapshotTable.this;
			}

			@Override
			public boolean isUnique() {
				// Every index reports non-unique without consulting the index descriptor.
				return false;
			}
		}
	}

	/**
	 * Each getter reads straight from the view descriptor, so nothing is cached or built lazily.
	 */
	private class SnapshotView implements IEnhancedView {

		private final IViewDescriptor viewDescriptor;

		public SnapshotView(IViewDescriptor viewDescriptor) {
			this.viewDescriptor = viewDescriptor;
		}

		@Override
		public String getName() {
			return viewDescriptor.getDbName();
		}

		@Override
		public String getLogicalName() {
			return viewDescriptor.getName();
		}

		@Override
		public String getSelect() {
			return viewDescriptor.getSelect();
		}

		@Override
		public ISchema getSchema() {
			return SnapshotSchema.this;
		}
	}
}
