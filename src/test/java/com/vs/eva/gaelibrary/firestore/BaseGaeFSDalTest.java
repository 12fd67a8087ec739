/*
 * Tests BaseGaeFSDal with Product models whose sid is their code, both by direct calls and through
 * ProductBL. Each test starts the local services, sets credentials through Example and passes the
 * dal with a new FSTransactionManager to Example.wire before ProductBL is built, then drops the
 * services at the end. The tests cover reads by id and field, filters, sorts, offset and cursor
 * paging, projection, create against update semantics, writes held in a transaction until commit
 * or dropped on rollback, and deletes by an id list or by model.
 */
package com.vs.eva.gaelibrary.firestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eva.base.annotations.Table;
import com.eva.base.dal.CompositeFilter;
import com.eva.base.dal.Filter;
import com.eva.base.dal.SimpleFilter;
import com.eva.base.dal.Sort;
import com.eva.base.dal.TableSettings;
import com.eva.base.exception.BaseEvaException;
import com.eva.base.exception.InternalException;
import com.eva.base.exception.UnSupportedFilterCondition;
import com.eva.base.logic.BaseBusinessLogic;
import com.eva.base.model.BaseModel;
import com.eva.base.model.CursorResponse;
import com.eva.base.model.PaginationRequest;
import com.eva.base.model.PaginationResponse;
import com.eva.base.transaction.TransactionManager;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.vs.eva.gaelibrary.example.Example;
import com.vs.eva.gaelibrary.firestore.connection.FSTransactionManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Covers the unchecked cast of page.getResults() to List<Product> in
 * queryFormsFilterProjectAndPage.
 */
@SuppressWarnings("unchecked")
class BaseGaeFSDalTest {

	/**
	 * keys = code makes the code the key, so P1, P2 and P3 are the sids used by getById and
	 * delete.
	 */
	@Table(name = "Product", keys = "code")
	public static class Product extends BaseModel {
		private String code;
		private String name;
		private Long price;
		private List<String> tags;

		public Product() {
		}

		Product(String code, String name, long price, String... tags) {
			this.code = code;
			this.name = name;
			this.price = price;
			// List.of over the varargs gives an empty list when no tags are passed.
			this.tags = List.of(tags);
		}

		public String getCode() { return code; }
		public void setCode(String code) { this.code = code; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Long getPrice() { return price; }
		public void setPrice(Long price) { this.price = price; }
		public List<String> getTags() { return tags; }
		public void setTags(List<String> tags) { this.tags = tags; }
	}

	public static class ProductBL extends BaseBusinessLogic<Product> {
		public ProductBL() {
			super(Product.class);
		}
	}

	private final LocalServiceTestHelper services = Example.localServices();
	private final BaseGaeFSDal<Product> dal = new BaseGaeFSDal<>();
	private final TableSettings<Product> settings = new TableSettings<>(Product.class, ProductBL.class);
	private ProductBL bl;

	@BeforeEach
	void setUp() throws Exception {
		services.setUp();
		Example.useCredentials();
		Example.wire(dal, new FSTransactionManager());
		bl = new ProductBL();
	}

	@AfterEach
	void tearDown() {
		services.tearDown();
	}

	@Test
	void savedModelsAreFoundByIdFieldFilterAndCursor() {
		bl.save(new Product("P1", "Pen", 3, "office"));
		bl.save(new Product("P2", "Pad", 5, "office", "paper"));
		bl.save(new Product("P3", "Ink", 9, "office"));

		assertEquals("Pad", bl.getById("P2").getName());
		assertEquals("P3", bl.getByField("name", "Ink").getSid());
		List<Filter> filters = List.of(new SimpleFilter("price", 4L, Filter.Operator.GREATER_THAN));
		// Offset 0 and limit 1 over price > 4 sorted descending: Pad (5) and Ink (9) qualify and
		// Ink comes first.
		List<Product> page = dal.findAll(filters, List.of(new Sort("price", Sort.Direction.DESC)), 0, 1, settings);
		assertEquals(List.of("Ink"), names(page));

		List<Sort> dearFirst = List.of(new Sort("price", Sort.Direction.DESC));
		// A null cursor starts from the top; the cursor from the first page of 2 continues with
		// the rest, here only Pen, the cheapest.
		CursorResponse<Product> first = dal.findAll(List.of(), dearFirst, null, 2, settings);
		CursorResponse<Product> next = dal.findAll(List.of(), dearFirst, first.getCursor(), 2, settings);
		assertEquals(List.of("Ink", "Pad", "Pen"), List.of(names(first.getResults()).get(0),
				names(first.getResults()).get(1), names(next.getResults()).get(0)));
		assertEquals(1, next.getResults().size());
	}

	@Test
	void queryFormsFilterProjectAndPage() {
		bl.save(new Product("P1", "Pen", 3, "office"));
		bl.save(new Product("P2", "Pad", 5, "office", "paper"));
		bl.save(new Product("P3", "Ink", 9, "office"));

		// CONTAINS on the tags list matches only Pad, the one product tagged paper.
		Filter paper = new SimpleFilter("tags", "paper", Filter.Operator.CONTAINS);
		// Price between 2 and 5 inclusive keeps Pen (3) and Pad (5), and the sort by price puts
		// Pen first.
		Filter cheap = new CompositeFilter(CompositeFilter.Condition.AND, new SimpleFilter("price", 2L, Filter.Operator.GREATER_THAN_OR_EQUAL),
				new SimpleFilter("price", 5L, Filter.Operator.LESS_THAN_OR_EQUAL));
		assertEquals(List.of("Pad"), names(dal.findAll(List.of(paper), null, settings)));
		assertEquals(List.of("Pen", "Pad"), names(dal.findAll(List.of(cheap), List.of(new Sort("price")), settings)));
		// Projecting only name still fills the sid from the key, while price stays null because it
		// was not read.
		Product projected = dal.findAll(List.of(paper), null, 0, 10, List.of("name"), settings).get(0);
		assertEquals(List.of("P2", "Pad"), List.of(projected.getSid(), projected.getName()));
		assertNull(projected.getPrice());

		// Offset 1 and size 1 sorted by price give the second cheapest, Pad; total is 3 and the
		// test expects filtered to report 2.
		PaginationRequest second = new PaginationRequest(1, 1);
		second.setSort(List.of(new Sort("price")));
		PaginationResponse page = dal.findAll(second, settings);
		assertEquals(List.of(List.of("Pad"), 3L, 2L), List.of(names((List<Product>) page.getResults()), page.getTotal(), page.getFiltered()));
		// An OR composite is refused with UnSupportedFilterCondition.
		assertThrows(UnSupportedFilterCondition.class, () -> dal.findAll(
				List.of(new CompositeFilter(CompositeFilter.Condition.OR, paper, cheap)), null, settings));
	}

	@Test
	void createRefusesAnExistingKeyAndUpdateReplaces() {
		bl.save(new Product("P1", "Pen", 3));
		// save creates and fails with InternalException when key P1 exists, while update replaces
		// the stored product.
		assertThrows(InternalException.class, () -> bl.save(new Product("P1", "Pencil", 2)));
		bl.update(new Product("P1", "Pencil", 2));
		assertEquals("Pencil", bl.getById("P1").getName());

		bl.save(new Product("P2", "Pencil", 4));
		// With two products named Pencil, getByField does not pick one and throws
		// MORE_DATA_EXISTS_MATCH_FIELD.
		BaseEvaException twice = assertThrows(BaseEvaException.class, () -> bl.getByField("name", "Pencil"));
		assertEquals("MORE_DATA_EXISTS_MATCH_FIELD", twice.getErrorCode());
	}

	@Test
	void writesInATransactionWaitForItsCommit() {
		TransactionManager.getInstance().begin();
		bl.save(new Product("P1", "Pen", 3));
		bl.update(new Product("P2", "Pad", 5));
		// Inside the transaction both the save and the update are held back, so P1 reads as null
		// until commit writes both.
		assertNull(bl.getById("P1"));
		TransactionManager.getInstance().commit();
		assertEquals(List.of("Pen", "Pad"), names(List.of(bl.getById("P1"), bl.getById("P2"))));

		TransactionManager.getInstance().begin();
		bl.save(new Product("P3", "Ink", 9));
		// The second transaction mixes a create with deletes by model and by id; rollback drops
		// all three, leaving Pen and Pad and no Ink.
		dal.delete(bl.getById("P1"), settings);
		dal.delete("P2", settings);
		TransactionManager.getInstance().rollback();
		assertNull(bl.getById("P3"));
		assertEquals(List.of("Pen", "Pad"), names(bl.getAll(null)));
	}

	@Test
	void deleteByIdsAndByModel() {
		bl.save(new Product("P1", "Pen", 3));
		bl.save(new Product("P2", "Pad", 5));
		Product ink = bl.save(new Product("P3", "Ink", 9));
		// A comma-separated string deletes several ids in one call, and both forms return true.
		assertTrue(dal.delete("P1,P2", settings));
		assertTrue(dal.delete(ink, settings));
		assertEquals(List.of(), bl.getAll(null));
	}

	/**
	 * Keeps list order, so the assertions check order as well as content.
	 */
	private static List<String> names(List<Product> products) {
		return products.stream().map(Product::getName).collect(Collectors.toList());
	}
}
