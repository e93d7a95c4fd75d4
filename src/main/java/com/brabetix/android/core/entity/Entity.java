/*
 * Base class for saved entities that share a process-wide cache keyed by class name and id.
 * Subclasses hide the static get with their own and call _get, _save and _delete to keep the cache
 * in step with their database writes.
 */
package com.brabetix.android.core.entity;

import com.brabetix.android.core.data.SpDbHelper;

public abstract class Entity
{
	public String id;

	protected static final <E extends Entity> E _get(SpDbHelper dbHelper, String id, String entityName)
	{
		// Unchecked cast; the caller's target type decides E.
		E entity = (E) SpDbHelper.getEntity(entityName, id);
		return entity;
	}

	public static Entity get(SpDbHelper dbHelper, String id)
	{
		throw new RuntimeException("Entity must override get(SpDbHelper dbHelper, String id) method");
	}

	protected final <E extends Entity> void _save(SpDbHelper dbHelper, String entityName)
	{
		SpDbHelper.putEntity(entityName, id, this);
	}

	protected static final <E extends Entity> void _save(SpDbHelper dbHelper, String entityName, String id, Entity entity)
	{
		SpDbHelper.putEntity(entityName, id, entity);
	}

	protected final void _delete(SpDbHelper dbHelper, String entityName)
	{
		SpDbHelper.removeEntity(entityName, id);
	}

	public abstract void save(SpDbHelper dbHelper);

	public abstract void delete(SpDbHelper dbHelper);
}
