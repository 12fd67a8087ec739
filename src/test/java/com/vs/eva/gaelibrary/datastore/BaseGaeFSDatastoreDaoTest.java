/*
 * Tests BaseGaeFSDatastoreDao, which saves and reads Item models through the
 * com.google.cloud.datastore client. setUp brings up the local services before building a fresh
 * dao, so each test begins with no stored items. The tests cover sids given by the caller against
 * ids the dao allocates, lookups by id and by field (including a null value), overwriting updates,
 * and the order in which a large batch is stored.
 */
package com.vs.eva.gaelibrary.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.eva.base.annotations.Table;
import com.eva.base.dal.TableSettings;
import com.eva.base.model.BaseModel;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Query;
import com.google.cloud.datastore.QueryResults;
import com.vs.eva.gaelibrary.example.Example;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandIns;

class BaseGaeFSDatastoreDaoTest {

	@Table(name = "Item")
	public static class Item extends BaseModel {
		private String name;
		private Long quantity;
		private List<String> tags;

		public Item() {
		}

		/**
		 * The sid is set first: a string such as a1 is kept as the key, while null leaves the dao
		 * to allocate an id on save.
		 */
		Item(Object sid, String name, long quantity, String... tags) {
			setSid(sid);
			this.name = name;
			this.quantity = quantity;
			this.tags = List.of(tags);
		}

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Long getQuantity() { return quantity; }
		public void setQuantity(Long quantity) { this.quantity = quantity; }
		public List<String> getTags() { return tags; }
		public void setTags(List<String> tags) { this.tags = tags; }
	}

	private final LocalServiceTestHelper services = Example.localServices();
	private final TableSettings<Item> settings = new TableSettings<>(Item.class, Object.class);
	private BaseGaeFSDatastoreDao<Item> dao;

	@BeforeEach
	void setUp() throws Exception {
		services.setUp();
		StandIns.start();
		dao = new BaseGaeFSDatastoreDao<>();
	}

	@AfterEach
	void tearDown() {
		services.tearDown();
	}

	@Test
	void savedModelsAreFoundByIdAndField() {
		dao.save(new Item("a1", "Nut", 40, "steel"), settings);
		Item bolt = dao.save(new Item(null, "Bolt", 12, "steel", "m6"), settings);

		// A string sid is read back unchanged, together with the name, quantity and tags it was
		// saved with.
		Item nut = dao.findById("a1", settings);
		assertEquals(List.of("a1", "Nut", 40L, List.of("steel")), List.of(nut.getSid(), nut.getName(), nut.getQuantity(), nut.getTags()));
		// findByField returns the single match, and its sid equals the id that save gave Bolt.
		Item found = dao.findByField("name", "Bolt", settings);
		assertEquals(List.of(bolt.getSid(), 12L, List.of("steel", "m6")), List.of(found.getSid(), found.getQuantity(), found.getTags()));
	}

	@Test
	void batchGivesIdsToNewModelsOnly() {
		// A model that already has a sid keeps it (k1); the one with null gets an allocated id,
		// found again by its quantity 9.
		List<Item> saved = dao.saveBatch(List.of(new Item("k1", "Washer", 5), new Item(null, "Screw", 9)), settings);
		assertEquals("k1", saved.get(0).getSid());
		assertEquals(saved.get(1).getSid(), dao.findByField("quantity", 9L, settings).getSid());
		// No match gives null instead of an exception.
		assertNull(dao.findByField("name", "Rivet", settings));
		Item unnamed = dao.save(new Item(null, null, 1), settings);
		// A null name is stored and can be matched by passing null to findByField.
		assertEquals(unnamed.getSid(), dao.findByField("name", null, settings).getSid());
	}

	@Test
	void allocatedIdFindsTheModelAndUpdateOverwritesIt() {
		Item bolt = dao.save(new Item(null, "Bolt", 12), settings);
		// The allocated sid works as returned and, after the update, in its string form, and the
		// update overwrites quantity 12 with 13.
		assertEquals(12L, dao.findById(bolt.getSid(), settings).getQuantity());
		bolt.setQuantity(13L);
		dao.update(bolt, settings);
		assertEquals(13L, dao.findById(bolt.getSid().toString(), settings).getQuantity());
	}

	@Test
	void everyModelOfALargeBatchIsStoredInItsOrder() {
		// 300 new items with quantities 0 to 299, none of them with a sid.
		List<Item> items = IntStream.range(0, 300).mapToObj(i -> new Item(null, "Pin" + i, i)).collect(Collectors.toList());
		dao.saveBatch(items, settings);
		// Queued on one thread, every model is stored and in the list's order (the stand-in counts ids up).
		QueryResults<Entity> stored = dao.init(null).run(Query.newEntityQueryBuilder().setKind("Item").build());
		List<Object> storedIds = new ArrayList<>();
		stored.forEachRemaining(entity -> storedIds.add(entity.getKey().getId()));
		// Compares the sids saveBatch set on the list's models with the stored key ids in query
		// order, so a missing model or a changed order fails.
		assertEquals(items.stream().map(Item::getSid).collect(Collectors.toList()), storedIds);
	}
}
