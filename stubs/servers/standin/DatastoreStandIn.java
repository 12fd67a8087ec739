// Stand-in for Cloud Datastore: an HTTP server on 127.0.0.1 speaking the transport the client uses by
// default (POST /v1/projects/{project}:{method} with protobuf bodies), reached through the
// DATASTORE_EMULATOR_HOST and DATASTORE_PROJECT_ID system properties. Entities live in memory. It answers
// allocateIds, commit (insert, update, upsert, delete), lookup and runQuery (kind, property filters,
// limit).
package standin;

import com.google.datastore.v1.AllocateIdsRequest;
import com.google.datastore.v1.AllocateIdsResponse;
import com.google.datastore.v1.CommitRequest;
import com.google.datastore.v1.CommitResponse;
import com.google.datastore.v1.Entity;
import com.google.datastore.v1.EntityResult;
import com.google.datastore.v1.Filter;
import com.google.datastore.v1.Key;
import com.google.datastore.v1.LookupRequest;
import com.google.datastore.v1.LookupResponse;
import com.google.datastore.v1.Mutation;
import com.google.datastore.v1.MutationResult;
import com.google.datastore.v1.PropertyFilter;
import com.google.datastore.v1.Query;
import com.google.datastore.v1.QueryResultBatch;
import com.google.datastore.v1.RunQueryRequest;
import com.google.datastore.v1.RunQueryResponse;
import com.google.datastore.v1.Value;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Keeps entities in memory under one lock. Unlike Cloud Datastore, it keys them by path alone, so
 * namespaces and projects share one space.
 */
public final class DatastoreStandIn {
	/** Entities by the path of their key. */
	private final Map<List<Key.PathElement>, Entity> entities = new LinkedHashMap<>();
	private final AtomicLong ids = new AtomicLong(1000);
	private HttpServer server;

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/projects/", this::handle);
		server.start();
	}

	public synchronized void clear() {
		entities.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Message response;
		synchronized (this) {
			// Any method other than these four gets 404 here, beginTransaction and rollback among
			// them, though Cloud Datastore serves them.
			switch (path.substring(path.lastIndexOf(':') + 1)) {
			case "allocateIds":
				response = allocateIds(AllocateIdsRequest.parseFrom(body));
				break;
			case "commit":
				response = commit(CommitRequest.parseFrom(body));
				break;
			case "lookup":
				response = lookup(LookupRequest.parseFrom(body));
				break;
			case "runQuery":
				response = runQuery(RunQueryRequest.parseFrom(body));
				break;
			default:
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
		}
		byte[] answer = response.toByteArray();
		exchange.getResponseHeaders().add("Content-Type", "application/x-protobuf");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** Completes a key whose last element has neither id nor name. */
	private Key complete(Key key) {
		Key.PathElement last = key.getPath(key.getPathCount() - 1);
		if (last.hasId() || last.hasName()) {
			return key;
		}
		return key.toBuilder().setPath(key.getPathCount() - 1, last.toBuilder().setId(ids.incrementAndGet())).build();
	}

	private AllocateIdsResponse allocateIds(AllocateIdsRequest request) {
		return AllocateIdsResponse.newBuilder()
				.addAllKeys(request.getKeysList().stream().map(this::complete).collect(Collectors.toList())).build();
	}

	private CommitResponse commit(CommitRequest request) {
		CommitResponse.Builder response = CommitResponse.newBuilder();
		for (Mutation mutation : request.getMutationsList()) {
			MutationResult.Builder result = MutationResult.newBuilder().setVersion(ids.incrementAndGet());
			if (mutation.hasDelete()) {
				entities.remove(mutation.getDelete().getPathList());
			} else {
				Entity entity = mutation.hasInsert() ? mutation.getInsert()
						: mutation.hasUpdate() ? mutation.getUpdate() : mutation.getUpsert();
				Key key = complete(entity.getKey());
				if (!key.equals(entity.getKey())) {
					result.setKey(key);
				}
				// Insert, update and upsert all simply store the entity here. Cloud Datastore
				// refuses an insert of a key that exists and an update of one that does not.
				entities.put(key.getPathList(), entity.toBuilder().setKey(key).build());
			}
			response.addMutationResults(result);
		}
		return response.build();
	}

	private LookupResponse lookup(LookupRequest request) {
		LookupResponse.Builder response = LookupResponse.newBuilder();
		for (Key key : request.getKeysList()) {
			Entity entity = entities.get(key.getPathList());
			if (entity == null) {
				response.addMissing(EntityResult.newBuilder().setEntity(Entity.newBuilder().setKey(key)));
			} else {
				// The version is always 1 here, where Cloud Datastore gives the entity's own
				// version.
				response.addFound(EntityResult.newBuilder().setEntity(entity).setVersion(1));
			}
		}
		return response.build();
	}

	private RunQueryResponse runQuery(RunQueryRequest request) {
		Query query = request.getQuery();
		String kind = query.getKind(0).getName();
		// The query's order, offset and start cursor are not applied. Results come in the order
		// their keys were first stored.
		List<EntityResult> found = entities.values().stream()
				.filter(e -> e.getKey().getPath(e.getKey().getPathCount() - 1).getKind().equals(kind))
				.filter(e -> !query.hasFilter() || matches(e, query.getFilter()))
				.limit(query.hasLimit() ? query.getLimit().getValue() : Long.MAX_VALUE)
				.map(e -> EntityResult.newBuilder().setEntity(e).setVersion(1).build())
				.collect(Collectors.toList());
		return RunQueryResponse.newBuilder().setQuery(query).setBatch(QueryResultBatch.newBuilder()
				.setEntityResultType(EntityResult.ResultType.FULL).addAllEntityResults(found)
				.setMoreResults(QueryResultBatch.MoreResultsType.NO_MORE_RESULTS)).build();
	}

	private static boolean matches(Entity entity, Filter filter) {
		if (filter.hasCompositeFilter()) {
			return filter.getCompositeFilter().getFiltersList().stream().allMatch(f -> matches(entity, f));
		}
		PropertyFilter property = filter.getPropertyFilter();
		if (property.getOp() != PropertyFilter.Operator.EQUAL) {
			throw new IllegalArgumentException("Only equality filters are answered: " + property.getOp());
		}
		Value value = entity.getPropertiesMap().get(property.getProperty().getName());
		return value != null && plain(value).equals(plain(property.getValue()));
	}

	private static Value plain(Value value) {
		return value.toBuilder().clearExcludeFromIndexes().clearMeaning().build();
	}
}
