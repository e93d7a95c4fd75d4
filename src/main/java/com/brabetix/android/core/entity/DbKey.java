package com.brabetix.android.core.entity;

/**
 * Key of the identity map: the entity class name and the row id. Equal by value; the id may be
 * null.
 */
public class DbKey {

	private final String tableName;
	private final String id;

	public DbKey(String tableName, String id) {
		this.tableName = tableName;
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DbKey)) {
			return false;
		}
		DbKey other = (DbKey) o;
		return same(tableName, other.tableName) && same(id, other.id);
	}

	@Override
	public int hashCode() {
		return 31 * (tableName == null ? 0 : tableName.hashCode()) + (id == null ? 0 : id.hashCode());
	}

	@Override
	public String toString() {
		return tableName + ":" + id;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
