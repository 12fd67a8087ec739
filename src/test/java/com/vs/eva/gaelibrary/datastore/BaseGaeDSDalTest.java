/*
 * Exercises BaseGaeDSDal against the local App Engine datastore, both by direct calls and through
 * PersonBL, a BaseBusinessLogic for the Person model. Each test gets fresh local services in setUp
 * and drops them in tearDown, so saved entities never carry over between tests. setUp also hands
 * the dal and a new DSTransactionManager to Example.wire before PersonBL is built. The tests cover
 * reads by id, field, filter, sort and page, single and batch updates, rollback, the
 * one-transaction limit, a refused filter operator and a model keyed by its own field.
 */
package com.vs.eva.gaelibrary.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.eva.base.annotations.Column;
import com.eva.base.annotations.Table;
import com.eva.base.dal.CompositeFilter;
import com.eva.base.dal.Filter;
import com.eva.base.dal.SimpleFilter;
import com.eva.base.dal.Sort;
import com.eva.base.dal.TableSettings;
import com.eva.base.exception.BaseEvaException;
import com.eva.base.logic.BaseBusinessLogic;
import com.eva.base.model.BaseModel;
import com.eva.base.model.PaginationRequest;
import com.eva.base.model.PaginationResponse;
import com.eva.base.transaction.TransactionManager;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.vs.eva.gaelibrary.datastore.connection.DSTransactionManager;
import com.vs.eva.gaelibrary.example.Example;
import com.vs.eva.gaelibrary.exception.InvalidArgumentException;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BaseGaeDSDalTest {

	@Table(name = "Person")
	public static class Person extends BaseModel {
		private String name;
		private Long age;
		@Column(name = "mail", index = false)
		private String email;
		private List<String> tags;

		public Person() {
		}

		Person(String name, long age, String email) {
			this.name = name;
			this.age = age;
			this.email = email;
			// Tags are derived from the name, so Ann gets [ann, member]; the first test reads this
			// list back to check that list properties round-trip.
			this.tags = List.of(name.toLowerCase(), "member");
		}

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Long getAge() { return age; }
		public void setAge(Long age) { this.age = age; }
		public String getEmail() { return email; }
		public void setEmail(String email) { this.email = email; }
		public List<String> getTags() { return tags; }
		public void setTags(List<String> tags) { this.tags = tags; }
	}

	public static class PersonBL extends BaseBusinessLogic<Person> {
		public PersonBL() {
			super(Person.class);
		}
	}

	/**
	 * JUnit Jupiter creates a new test instance per method by default, so every test has its own
	 * helper, dal and settings.
	 */
	private final LocalServiceTestHelper services = Example.localServices();
	private final BaseGaeDSDal<Person> dal = new BaseGaeDSDal<>();
	/**
	 * Pairs Person with PersonBL; the direct dal calls pass it to say which model and logic class
	 * they act on.
	 */
	private final TableSettings<Person> settings = new TableSettings<>(Person.class, PersonBL.class);
	private PersonBL bl;

	@BeforeEach
	void setUp() {
		services.setUp();
		// Runs before PersonBL is constructed, so the business logic is created only after the dal
		// and transaction manager have been handed over.
		Example.wire(dal, new DSTransactionManager());
		bl = new PersonBL();
	}

	@AfterEach
	void tearDown() {
		services.tearDown();
	}

	@Test
	void savedModelsAreFoundByIdFieldFilterAndPage() {
		Person ann = bl.save(new Person("Ann", 31, "ann@example.com"));
		bl.save(new Person("Bob", 45, "bob@example.com"));
		bl.save(new Person("Cid", 28, "cid@example.com"));

		// Reads back all four properties, including the email stored as mail and the list of tags.
		Person found = bl.getById(ann.getSid());
		assertEquals(List.of("Ann", 31L, "ann@example.com", List.of("ann", "member")),
				List.of(found.getName(), found.getAge(), found.getEmail(), found.getTags()));
		assertEquals(ann.getSid(), bl.getByField("name", "Ann").getSid());

		// Only Ann (31) and Bob (45) are over 30 while Cid (28) is left out, and the descending
		// age sort puts Bob first.
		List<Filter> over30 = List.of(new SimpleFilter("age", 30L, Filter.Operator.GREATER_THAN));
		List<Person> older = dal.findAll(over30, List.of(new Sort("age", Sort.Direction.DESC)), settings);
		assertEquals(List.of("Bob", "Ann"), older.stream().map(Person::getName).collect(Collectors.toList()));

		// A page from 0 of size 2 holds 2 of the 3 saved people; total counts all 3, and the test
		// expects filtered to report 2.
		PaginationResponse page = dal.findAll(new PaginationRequest(0, 2), settings);
		assertEquals(List.of(2, 3L, 2L), List.of(page.getResults().size(), page.getTotal(), page.getFiltered()));
	}

	@Test
	void updateRewritesTheStoredEntity() {
		// saveBatch returns the models in input order, so index 0 is Ann and index 1 is Bob, each
		// now holding a sid.
		List<Person> saved = dal.saveBatch(List.of(new Person("Ann", 31, "a@x"), new Person("Bob", 45, "b@x")), settings);
		Person ann = saved.get(0);
		ann.setAge(32L);
		// One change goes through the business logic and the other through updateBatch, so both
		// update paths are checked against the same reads.
		bl.update(ann);
		saved.get(1).setName("Rob");
		dal.updateBatch(List.of(saved.get(1)), settings);

		assertEquals(32L, bl.getById(ann.getSid()).getAge());
		assertEquals("Rob", bl.getById(saved.get(1).getSid()).getName());
		// Updates rewrite the existing entities instead of adding new ones, so an unfiltered
		// getAll still counts 2.
		assertEquals(2, bl.getAll(List.of()).size());
	}

	@Test
	void rolledBackSaveLeavesNothing() {
		// The save is held in the open transaction, so after rollback an unfiltered getAll finds
		// no Person.
		TransactionManager.getInstance().begin();
		bl.save(new Person("Ann", 31, "a@x"));
		TransactionManager.getInstance().rollback();
		assertEquals(0, bl.getAll(List.of()).size());
	}

	@Test
	void secondTransactionIsRefused() {
		DSTransactionManager transactions = new DSTransactionManager();
		transactions.startTransaction();
		// While its first transaction is open, the same manager refuses a second start with error
		// code ANOTHER_TRANSACTION_INPROGRESS.
		BaseEvaException refused = assertThrows(BaseEvaException.class, transactions::startTransaction);
		assertEquals("ANOTHER_TRANSACTION_INPROGRESS", refused.getErrorCode());
		// Rolls back the first transaction so none stays open after the test.
		transactions.rollback();
	}

	@Test
	void failedCommitLeavesNoTransactionBehind() {
		DSTransactionManager transactions = new DSTransactionManager();
		// Kind Person with numeric id 7, queued in the transaction opened on the next line.
		Entity ann = new Entity("Person", 7L);
		transactions.startTransaction().save(settings, ann);
		// Another request writes the same entity group first, so the commit fails.
		DatastoreServiceFactory.getDatastoreService().put(null, ann);
		// The commit must throw ConcurrentModificationException; the later start then succeeds
		// without ANOTHER_TRANSACTION_INPROGRESS, which shows the failed commit cleared its
		// transaction.
		assertThrows(ConcurrentModificationException.class, transactions::commit);
		transactions.startTransaction();
		transactions.rollback();
	}

	@Test
	void unsupportedOperatorIsRefused() {
		List<Filter> in = List.of(new SimpleFilter("age", List.of(31L), Filter.Operator.IN));
		// The test expects getAll with an IN filter on age to throw InvalidArgumentException.
		assertThrows(InvalidArgumentException.class, () -> bl.getAll(in));
	}

	@Test
	void idInEitherFormFindsTheModelAndAMissGivesNull() {
		Person ann = bl.save(new Person("Ann", 31, "a@x"));
		// getById accepts the sid in its string form as well as the Long returned by save.
		assertEquals("Ann", bl.getById(ann.getSid().toString()).getName());
		// A numeric id with no entity and a field value with no match both give null instead of
		// throwing.
		assertNull(bl.getById(999999L));
		assertNull(bl.getByField("name", "Nobody"));
	}

	/**
	 * keys = code makes the code the key, so the sid is the name string A1 instead of an allocated
	 * number.
	 */
	@Table(name = "Shelf", keys = "code")
	public static class Shelf extends BaseModel {
		private String code;
		public String getCode() { return code; }
		public void setCode(String code) { this.code = code; }
	}

	@Test
	void keyedModelReadsBackByItsNameSid() {
		Shelf shelf = new Shelf();
		shelf.setCode("A1");
		BaseGaeDSDal<Shelf> shelves = new BaseGaeDSDal<>();
		TableSettings<Shelf> shelfSettings = new TableSettings<>(Shelf.class, PersonBL.class);
		// update on a Shelf with no sid writes it and sets the sid from code, and findById with
		// that name reads the same entity back.
		shelves.update(shelf, shelfSettings);
		assertEquals("A1", shelf.getSid());
		assertEquals("A1", shelves.findById("A1", shelfSettings).getSid());
	}

	@Test
	void simpleAndOrFiltersAreJoinedByAnd() {
		bl.save(new Person("Ann", 31, "a@x"));
		bl.save(new Person("Bob", 31, "b@x"));
		bl.save(new Person("Cid", 28, "c@x"));
		Filter annOrCid = new CompositeFilter(CompositeFilter.Condition.OR, new SimpleFilter("name", "Ann"), new SimpleFilter("name", "Cid"));
		// Top-level filters are ANDed: age 31 matches Ann and Bob, the OR matches Ann and Cid, and
		// only Ann is in both.
		List<Person> found = dal.findAll(List.of(new SimpleFilter("age", 31L), annOrCid), List.of(), settings);
		assertEquals(List.of("Ann"), found.stream().map(Person::getName).collect(Collectors.toList()));
	}
}
