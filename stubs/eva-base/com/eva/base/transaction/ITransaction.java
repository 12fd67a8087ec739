// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the unit of work of one store: writes collected or applied under it, then committed or rolled back.
package com.eva.base.transaction;

import com.eva.base.dal.TableSettings;

public interface ITransaction<T, O> {

	T get();

	O save(TableSettings<?> settings, O object);

	O update(TableSettings<?> settings, O object);

	O delete(TableSettings<?> settings, O object);

	T commit();

	T rollback();
}
