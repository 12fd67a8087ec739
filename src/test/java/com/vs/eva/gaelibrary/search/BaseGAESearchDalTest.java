/*
 * Tests BaseGAESearchDal, which keeps Article models in the App Engine search service, and
 * GAESearchUtil, which turns filters into search text. ArticleBL names SEARCH as another
 * persistence type, and the tests expect its saves and deletes to reach the index as well, held in
 * a SearchTransaction until commit. setUp wires a datastore dal with a DSTransactionManager, while
 * reads go to the search dal directly. Other tests cover filter-to-text conversion, merging of
 * pending writes, limits on text length and offset, and round trips of Lookup, enum lists and
 * projected results.
 */
package com.vs.eva.gaelibrary.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eva.base.annotations.Searchable;
import com.eva.base.annotations.Table;
import com.eva.base.dal.CompositeFilter;
import com.eva.base.dal.Filter;
import com.eva.base.dal.SimpleFilter;
import com.eva.base.dal.Sort;
import com.eva.base.dal.TableSettings;
import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.logic.BaseBusinessLogic;
import com.eva.base.model.BaseModel;
import com.eva.base.model.CursorResponse;
import com.eva.base.model.Lookup;
import com.eva.base.model.PaginationRequest;
import com.eva.base.transaction.TransactionManager;
import com.google.appengine.api.search.Document;
import com.google.appengine.api.search.Field;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.vs.eva.gaelibrary.datastore.BaseGaeDSDal;
import com.vs.eva.gaelibrary.datastore.connection.DSTransactionManager;
import com.vs.eva.gaelibrary.example.Example;
import com.vs.eva.gaelibrary.exception.SearchOffsetLimitExceedsException;
import com.vs.eva.gaelibrary.exception.SearchTextExceedsException;
import com.vs.eva.gaelibrary.search.connection.SearchTransaction;
import com.vs.eva.gaelibrary.search.connection.SearchTransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BaseGAESearchDalTest {

	/**
	 * Kept in a list field to check that enum lists survive a round trip.
	 */
	public enum Color {
		RED, BLUE
	}

	@Table(name = "Article")
	public static class Article extends BaseModel {
		private String title;
		private Long views;
		@Searchable(index = false)
		private String draft;
		private Lookup owner;
		private List<Color> colors;
		private Object extra;

		public Article() {
		}

		Article(String title, long views) {
			this.title = title;
			this.views = views;
			this.draft = "unpublished text";
		}

		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public Long getViews() { return views; }
		public void setViews(Long views) { this.views = views; }
		public String getDraft() { return draft; }
		public void setDraft(String draft) { this.draft = draft; }
		public Lookup getOwner() { return owner; }
		public void setOwner(Lookup owner) { this.owner = owner; }
		public List<Color> getColors() { return colors; }
		public void setColors(List<Color> colors) { this.colors = colors; }
		public Object getExtra() { return extra; }
		public void setExtra(Object extra) { this.extra = extra; }
	}

	public static class ArticleBL extends BaseBusinessLogic<Article> {
		public ArticleBL() {
			super(Article.class);
		}

		@Override
		public PersistenceType[] getOtherPersistenceTypes() {
			return new PersistenceType[] { PersistenceType.SEARCH };
		}
	}

	private final LocalServiceTestHelper services = Example.localServices();
	private final BaseGAESearchDal<Article> dal = new BaseGAESearchDal<>();
	private final TableSettings<Article> settings = new TableSettings<>(Article.class, ArticleBL.class);
	private ArticleBL bl;

	@BeforeEach
	void setUp() {
		services.setUp();
		// Only a datastore dal is passed to Example.wire; the search dal field is used directly
		// for reads.
		Example.wire(new BaseGaeDSDal<>(), new DSTransactionManager());
		bl = new ArticleBL();
	}

	@AfterEach
	void tearDown() {
		services.tearDown();
	}

	@Test
	void savedModelsAreIndexedAtCommitAndFound() {
		Article dune = bl.save(new Article("Dune", 120));
		bl.save(new Article("Emma", 80));

		// Each save outside an explicit transaction is already indexed when it returns, so
		// findById sees it.
		Article found = dal.findById(dune.getSid(), settings);
		assertEquals(List.of("Dune", 120L), List.of(found.getTitle(), found.getViews()));
		// draft was saved as unpublished text but is not read back, and an unknown id gives null.
		assertNull(found.getDraft());
		assertNull(dal.findById("unknown", settings));
		// views > 100 keeps Dune (120) and drops Emma (80).
		List<Filter> popular = new ArrayList<>(List.of(new SimpleFilter("views", 100, Filter.Operator.GREATER_THAN)));
		assertEquals(List.of("Dune"), titles(dal.findAll(popular, null, settings)));
		assertEquals(2, dal.findAll(new PaginationRequest(0, 10), settings).getResults().size());
	}

	@Test
	void filtersBecomeSearchText() {
		Filter title = new SimpleFilter("title", "Dune");
		Filter either = new CompositeFilter(CompositeFilter.Condition.OR,
				new SimpleFilter("views", 5, Filter.Operator.LESS_THAN_OR_EQUAL),
				new SimpleFilter("status", List.of("A", "B"), Filter.Operator.IN));
		// Each simple filter becomes (field op value), an IN list becomes a parenthesised OR of
		// its values, and top-level filters are joined with AND.
		assertEquals("((title = Dune) AND ((views <= 5) OR (status = (A OR B))))",
				GAESearchUtil.getSearchTextFromFilters(List.of(title, either)));
		// NOT_EQUAL wraps its term in NOT, CONTAINS on any gives just the value, an empty CONTAINS
		// is dropped, and _global text is added as it is, without parentheses.
		assertEquals("(( NOT  (title = Dune)) AND (sand) AND free text)", GAESearchUtil.getSearchTextFromFilters(List.of(
				new SimpleFilter("title", "Dune", Filter.Operator.NOT_EQUAL),
				new SimpleFilter("any", "sand", Filter.Operator.CONTAINS),
				new SimpleFilter("any", "", Filter.Operator.CONTAINS),
				new SimpleFilter("_global", "free text"))));
		Filter nothing = new CompositeFilter(CompositeFilter.Condition.OR, new SimpleFilter("any", "", Filter.Operator.CONTAINS));
		// A composite whose only member is empty adds nothing, leaving just the title term.
		assertEquals("((title = Dune))", GAESearchUtil.getSearchTextFromFilters(List.of(title, nothing)));
	}

	@Test
	void rolledBackSaveIsNotIndexed() {
		TransactionManager.getInstance().begin();
		Article dune = bl.save(new Article("Dune", 120));
		TransactionManager.getInstance().rollback();
		// The document id is the article's sid, and after rollback no document with that id is in
		// the GlobalSearch index.
		assertNull(BaseGAESearchDal.retrieveDocument("GlobalSearch", dune.getSid().toString()));
	}

	@Test
	void anotherThreadClosingLeavesThisThreadsPendingWrites() throws Exception {
		SearchTransactionManager searches = (SearchTransactionManager) TransactionManager.getInstance().<SearchTransaction>getTxnManager(PersistenceType.SEARCH);
		TransactionManager.getInstance().begin();
		Article dune = bl.save(new Article("Dune", 120));
		// The other thread opens and closes its own search transaction; the test expects this to
		// leave this thread's pending write, so Dune is indexed after commit.
		Thread other = new Thread(() -> {
			searches.getOrStartTransaction();
			searches.close();
		});
		other.start();
		other.join();
		TransactionManager.getInstance().commit();
		assertEquals("Dune", dal.findById(dune.getSid(), settings).getTitle());
	}

	@Test
	void pendingWritesMergeInTheTransaction() {
		// Filled by hand so the merged pending writes can be inspected without any commit.
		SearchTransaction transaction = new SearchTransaction(null);
		transaction.save(settings, document("1", "first"));
		// An update after a pending create of the same id replaces the create's document, so id 1
		// stays a CREATE with title second.
		transaction.update(settings, document("1", "second"));
		transaction.update(settings, document("2", "other"));
		// A delete after a pending update of id 2 removes it from UPDATE and keeps only the
		// DELETE.
		transaction.delete(settings, document("2", "other"));
		// Pending documents are grouped by action, then by table name, then by document id.
		Map<SearchTransaction.Action, Map<String, Map<String, Document>>> pending = transaction.get();
		assertEquals("second", pending.get(SearchTransaction.Action.CREATE).get("Article").get("1").getOnlyField("title").getText());
		assertTrue(pending.get(SearchTransaction.Action.UPDATE).get("Article").isEmpty());
		assertEquals(List.of("2"), List.copyOf(pending.get(SearchTransaction.Action.DELETE).get("Article").keySet()));
	}

	@Test
	void searchTextAndOffsetAreLimited() {
		// A 2001-character search text is refused with SearchTextExceedsException, and offset 1100
		// with size 100 with error code SEARCH_OFFSET_LIMIT_EXCEEDED.
		assertThrows(SearchTextExceedsException.class,
				() -> dal.findAll(new ArrayList<>(List.of(new SimpleFilter("_global", StringUtils.repeat('x', 2001)))), null, settings));
		SearchOffsetLimitExceedsException offset = assertThrows(SearchOffsetLimitExceedsException.class,
				() -> dal.findAll(new PaginationRequest(1100, 100), settings));
		assertEquals("SEARCH_OFFSET_LIMIT_EXCEEDED", offset.getErrorCode());
	}

	@Test
	void lookupAndEnumListRoundTrip() {
		Article dune = new Article("Dune", 120);
		// A sid set before saving becomes the document id, so findById with d1 finds it.
		dune.setSid("d1");
		Lookup owner = new Lookup();
		owner.setId("u7");
		owner.setName("Frank");
		dune.setOwner(owner);
		dune.setColors(List.of(Color.RED, Color.BLUE));
		dune.setExtra(7); // an Object field whose runtime type search does not handle is left out
		// saveBatch writes to the index directly, without ArticleBL.
		dal.saveBatch(List.of(dune), settings);

		Article found = dal.findById("d1", settings);
		assertEquals(List.of("u7", "Frank"), List.of(found.getOwner().getId(), found.getOwner().getName()));
		assertEquals(List.of(Color.RED, Color.BLUE), found.getColors());
		// The Lookup's nested name is matched through the field owner__name.
		assertEquals(List.of("Dune"), titles(dal.findAll(new ArrayList<>(List.of(new SimpleFilter("owner__name", "Frank"))), null, settings)));
	}

	@Test
	void deletedModelsLeaveTheIndex() {
		Article dune = bl.save(new Article("Dune", 120));
		Article emma = bl.save(new Article("Emma", 80));
		// delete accepts a model or an id string, and after both a page of up to 10 is empty.
		dal.delete(dune, settings);
		dal.delete(emma.getSid().toString(), settings);
		assertEquals(0, dal.findAll(new PaginationRequest(0, 10), settings).getResults().size());
	}

	@Test
	void cursorAndProjectedFormsReadWhatWasSavedInOrder() {
		bl.save(new Article("Dune", 120));
		bl.save(new Article("Emma", 80));
		bl.save(new Article("Odes", 95));
		List<Sort> mostRead = List.of(new Sort("views", Sort.Direction.DESC));
		// Views descending give Dune (120), Odes (95), Emma (80); the cursor from the first page
		// of 2 continues with Emma.
		CursorResponse<Article> first = dal.findAll(new ArrayList<>(), mostRead, null, 2, settings);
		CursorResponse<Article> next = dal.findAll(new ArrayList<>(), mostRead, first.getCursor(), 2, settings);
		assertEquals(List.of("Dune", "Odes", "Emma"), titles(List.of(first.getResults().get(0), first.getResults().get(1), next.getResults().get(0))));
		List<Filter> emma = new ArrayList<>(List.of(new SimpleFilter("title", "Emma")));
		// With only title projected, the title filter still matches and the title is filled.
		assertEquals(List.of("Emma"), titles(dal.findAll(emma, null, 0, 10, List.of("title"), settings)));
	}

	/**
	 * One title text field is enough for the pending-write checks, which read it back with
	 * getOnlyField.
	 */
	private static Document document(String id, String title) {
		return Document.newBuilder().setId(id).addField(Field.newBuilder().setName("title").setText(title)).build();
	}

	/**
	 * Keeps list order, so the assertions check order as well as content.
	 */
	private static List<String> titles(List<Article> articles) {
		return articles.stream().map(Article::getTitle).collect(Collectors.toList());
	}
}
