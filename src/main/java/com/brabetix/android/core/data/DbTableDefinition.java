package com.brabetix.android.core.data;

import com.brabetix.android.core.util.ArrayUtil;
import com.brabetix.android.core.util.StringUtil;

/**
 * Definition of a table in sqlite database
 * 
 */
public class DbTableDefinition {

	/** Table name */
	public String tableName;

	/** id column is autoincrement or text*/
	public boolean isAutoincrement;

	/** columns (name + sqlite type) */
	public String[] columns;
	
	/**
	 * Either empty or ", " plus the constraints, appended right after the column list in
	 * toCreateSql.
	 */
	public String mUniqueConstraints = "";

	/**
	 * 
	 * @param tablename
	 *            Table name
	 * @param isAutoincrement
	 * 			  id column is autoincrement integer			
	 * @param columns
	 *            columns definition (name + sqlite type)
	 */
	public DbTableDefinition(String tablename, boolean isAutoincrement, String[] columns) {
		this.tableName = tablename;
		this.isAutoincrement = isAutoincrement;

		this.columns = columns;
		mUniqueConstraints = "";
	}
	
	/**
	 * 
	 * @param tablename
	 *            Table name
	 * @param isAutoincrement
	 * 			  id column is autoincrement integer			
	 * @param columns
	 *            columns definition (name + sqlite type)
	 * @param uniqueConstraints
	 *            constraints appended after the columns, ignored if empty
	 */
	public DbTableDefinition(String tablename, boolean isAutoincrement, String[] columns, String uniqueConstraints) {
		this.tableName = tablename;
		this.isAutoincrement = isAutoincrement;
		this.columns = columns;
		
		if (StringUtil.isNullOrEmpty(uniqueConstraints)){
			mUniqueConstraints = "";
		}else{
			// The leading comma separates the constraints from the last column, e.g. "unique(a)"
			// becomes ", unique(a)".
			mUniqueConstraints = ", " + uniqueConstraints; 
		}
	}

	/**
	 * Get script for table creation
	 * 
	 * @return create table sql script
	 */
	public String toCreateSql() {

		// The id column always comes first, so columns must not define id again.
		String autoincrement = this.isAutoincrement ? "id integer primary key autoincrement" : "id text primary key"; 
		
		// With "if not exists" an existing table is left as it is, so changed columns never reach
		// an existing table.
		return "create table if not exists " + this.tableName + " (" + autoincrement + ", " + ArrayUtil.join(columns, ", ") + mUniqueConstraints + ");";
	}
}
