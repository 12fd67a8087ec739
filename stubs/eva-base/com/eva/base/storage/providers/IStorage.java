// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a file storage: upload a stream and get back the name it is stored under.
package com.eva.base.storage.providers;

import java.io.InputStream;

public interface IStorage {

	Object upload(InputStream inputStream, StorageOptions options);
}
