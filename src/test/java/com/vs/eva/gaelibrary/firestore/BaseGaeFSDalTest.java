package com.vs.eva.gaelibrary.firestore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.eva.base.annotations.Table;
import com.eva.base.dal.Filter;
import com.eva.base.dal.SimpleFilter;
import com.eva.base.dal.Sort;
import com.eva.base.dal.TableSettings;
import com.eva.base.logic.BaseBusinessLogic;
import com.eva.base.model.BaseModel;
import com.eva.base.model.CursorResponse;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.vs.eva.gaelibrary.example.Example;
import com.vs.eva.gaelibrary.firestore.connection.FSTransactionManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BaseGaeFSDalTest {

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
		List<Product> page = dal.findAll(filters, List.of(new Sort("price", Sort.Direction.DESC)), 0, 1, settings);
		assertEquals(List.of("Ink"), names(page));

		CursorResponse<Product> first = dal.findAll(List.of(), List.of(), null, 2, settings);
		CursorResponse<Product> next = dal.findAll(List.of(), List.of(), first.getCursor(), 2, settings);
		assertEquals(List.of("Pen", "Pad", "Ink"), List.of(names(first.getResults()).get(0),
				names(first.getResults()).get(1), names(next.getResults()).get(0)));
	}

	private static List<String> names(List<Product> products) {
		return products.stream().map(Product::getName).collect(Collectors.toList());
	}
}
