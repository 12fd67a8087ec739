package com.vs.eva.gaelibrary.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.eva.base.annotations.Table;
import com.eva.base.dal.TableSettings;
import com.eva.base.model.BaseModel;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.vs.eva.gaelibrary.example.Example;

import java.util.List;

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

		Item nut = dao.findById("a1", settings);
		assertEquals(List.of("a1", "Nut", 40L, List.of("steel")), List.of(nut.getSid(), nut.getName(), nut.getQuantity(), nut.getTags()));
		Item found = dao.findByField("name", "Bolt", settings);
		assertEquals(List.of(bolt.getSid(), 12L, List.of("steel", "m6")), List.of(found.getSid(), found.getQuantity(), found.getTags()));
	}

	@Test
	void batchGivesIdsToNewModelsOnly() {
		List<Item> saved = dao.saveBatch(List.of(new Item("k1", "Washer", 5), new Item(null, "Screw", 9)), settings);
		assertEquals("k1", saved.get(0).getSid());
		assertEquals(saved.get(1).getSid(), dao.findByField("quantity", 9L, settings).getSid());
		assertNull(dao.findByField("name", "Rivet", settings));
	}
}
