// Stand-in for Firestore: a gRPC server on 127.0.0.1 for google.firestore.v1.Firestore, reached through
// FIRESTORE_EMULATOR_HOST. No generated FirestoreGrpc is served, so the methods are defined here by
// hand over the proto-google-cloud-firestore-v1 messages. Documents live in memory. It answers the RPCs
// the library's Firestore DAL sends: BatchGetDocuments, RunQuery (field filters, AND composites,
// order_by with __name__, start_at cursors, offset, limit, select), Commit (set, create, delete),
// BeginTransaction and Rollback.
package standin;

import com.google.firestore.v1.BatchGetDocumentsRequest;
import com.google.firestore.v1.BatchGetDocumentsResponse;
import com.google.firestore.v1.BeginTransactionRequest;
import com.google.firestore.v1.BeginTransactionResponse;
import com.google.firestore.v1.CommitRequest;
import com.google.firestore.v1.CommitResponse;
import com.google.firestore.v1.Cursor;
import com.google.firestore.v1.Document;
import com.google.firestore.v1.RollbackRequest;
import com.google.firestore.v1.RunQueryRequest;
import com.google.firestore.v1.RunQueryResponse;
import com.google.firestore.v1.StructuredQuery;
import com.google.firestore.v1.Value;
import com.google.firestore.v1.Write;
import com.google.firestore.v1.WriteResult;
import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.google.protobuf.Message;
import com.google.protobuf.Timestamp;

import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Serves the Firestore RPCs from one sorted in-memory map under the object's lock. The transaction
 * id from BeginTransaction is never checked: reads and Commit ignore it, where Firestore holds the
 * documents a transaction reads.
 */
public final class FirestoreStandIn {
	private static final String SERVICE = "google.firestore.v1.Firestore";

	/** Documents by full name, kept sorted by name. */
	private final Map<String, Document> documents = new TreeMap<>();
	private Server server;

	public void start(int port) throws Exception {
		ServerServiceDefinition service = ServerServiceDefinition.builder(SERVICE)
				.addMethod(method("BatchGetDocuments", MethodDescriptor.MethodType.SERVER_STREAMING,
						BatchGetDocumentsRequest.getDefaultInstance(), BatchGetDocumentsResponse.getDefaultInstance()),
						ServerCalls.asyncServerStreamingCall(this::batchGet))
				.addMethod(method("RunQuery", MethodDescriptor.MethodType.SERVER_STREAMING,
						RunQueryRequest.getDefaultInstance(), RunQueryResponse.getDefaultInstance()),
						ServerCalls.asyncServerStreamingCall(this::runQuery))
				.addMethod(method("Commit", MethodDescriptor.MethodType.UNARY,
						CommitRequest.getDefaultInstance(), CommitResponse.getDefaultInstance()),
						ServerCalls.asyncUnaryCall(this::commit))
				.addMethod(method("BeginTransaction", MethodDescriptor.MethodType.UNARY,
						BeginTransactionRequest.getDefaultInstance(), BeginTransactionResponse.getDefaultInstance()),
						ServerCalls.asyncUnaryCall((BeginTransactionRequest request, StreamObserver<BeginTransactionResponse> out) -> answer(out,
								() -> BeginTransactionResponse.newBuilder()
										.setTransaction(ByteString.copyFromUtf8(UUID.randomUUID().toString())).build())))
				.addMethod(method("Rollback", MethodDescriptor.MethodType.UNARY,
						RollbackRequest.getDefaultInstance(), Empty.getDefaultInstance()),
						ServerCalls.asyncUnaryCall((RollbackRequest request, StreamObserver<Empty> out) -> answer(out, Empty::getDefaultInstance)))
				.build();
		server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port)).addService(service).build().start();
	}

	public synchronized void clear() {
		documents.clear();
	}

	private static <Q extends Message, R extends Message> MethodDescriptor<Q, R> method(String name,
			MethodDescriptor.MethodType type, Q request, R response) {
		return MethodDescriptor.<Q, R>newBuilder().setType(type)
				.setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, name))
				.setRequestMarshaller(ProtoUtils.marshaller(request))
				.setResponseMarshaller(ProtoUtils.marshaller(response)).build();
	}

	private static <R> void answer(StreamObserver<R> out, java.util.function.Supplier<R> response) {
		try {
			out.onNext(response.get());
			out.onCompleted();
		} catch (RuntimeException e) {
			out.onError(e instanceof io.grpc.StatusRuntimeException ? e : Status.INTERNAL.withDescription(e.toString()).asRuntimeException());
		}
	}

	private static Timestamp now() {
		// Times here carry only millisecond precision, where Firestore gives microseconds.
		long nanos = System.currentTimeMillis() * 1_000_000L;
		return Timestamp.newBuilder().setSeconds(nanos / 1_000_000_000L).setNanos((int) (nanos % 1_000_000_000L)).build();
	}

	private synchronized void batchGet(BatchGetDocumentsRequest request, StreamObserver<BatchGetDocumentsResponse> out) {
		Timestamp readTime = now();
		for (String name : request.getDocumentsList()) {
			BatchGetDocumentsResponse.Builder response = BatchGetDocumentsResponse.newBuilder().setReadTime(readTime);
			Document document = documents.get(name);
			out.onNext(document == null ? response.setMissing(name).build() : response.setFound(document).build());
		}
		out.onCompleted();
	}

	private synchronized CommitResponse applyWrites(CommitRequest request) {
		Timestamp time = now();
		Map<String, Document> changed = new TreeMap<>(documents);
		CommitResponse.Builder response = CommitResponse.newBuilder().setCommitTime(time);
		for (Write write : request.getWritesList()) {
			String name = write.hasUpdate() ? write.getUpdate().getName() : write.getDelete();
			if (write.getCurrentDocument().hasExists() && write.getCurrentDocument().getExists() != changed.containsKey(name)) {
				throw (write.getCurrentDocument().getExists() ? Status.NOT_FOUND : Status.ALREADY_EXISTS)
						.withDescription(name).asRuntimeException();
			}
			if (write.hasUpdate()) {
				Document old = changed.get(name);
				// The whole document is replaced even when the write carries an update mask or
				// transforms, which Firestore would merge or apply. Update-time preconditions are
				// not checked either.
				changed.put(name, write.getUpdate().toBuilder().setUpdateTime(time)
						.setCreateTime(old == null ? time : old.getCreateTime()).build());
			} else {
				changed.remove(name);
			}
			response.addWriteResults(WriteResult.newBuilder().setUpdateTime(time));
		}
		documents.clear();
		documents.putAll(changed);
		return response.build();
	}

	private void commit(CommitRequest request, StreamObserver<CommitResponse> out) {
		answer(out, () -> applyWrites(request));
	}

	private synchronized void runQuery(RunQueryRequest request, StreamObserver<RunQueryResponse> out) {
		try {
			StructuredQuery query = request.getStructuredQuery();
			String collection = request.getParent() + "/" + query.getFrom(0).getCollectionId() + "/";
			List<StructuredQuery.Order> orders = new ArrayList<>(query.getOrderByList());
			// Only the trailing __name__ order is added. Firestore, when no order names it, also
			// orders first by an inequality filter's field.
			if (orders.isEmpty() || !orders.get(orders.size() - 1).getField().getFieldPath().equals("__name__")) {
				StructuredQuery.Direction last = orders.isEmpty() ? StructuredQuery.Direction.ASCENDING
						: orders.get(orders.size() - 1).getDirection();
				orders.add(StructuredQuery.Order.newBuilder().setDirection(last)
						.setField(StructuredQuery.FieldReference.newBuilder().setFieldPath("__name__")).build());
			}
			Comparator<Document> order = (a, b) -> compare(orderValues(a, orders), orderValues(b, orders), orders);
			// Only the first from clause is read, and all_descendants and end_at are ignored, so
			// subcollection and end-cursor queries are not answered as Firestore would answer
			// them.
			List<Document> found = documents.values().stream()
					.filter(d -> d.getName().startsWith(collection) && d.getName().indexOf('/', collection.length()) < 0)
					.filter(d -> !query.hasWhere() || matches(d, query.getWhere()))
					.filter(d -> query.getOrderByList().stream().allMatch(o -> field(d, o.getField().getFieldPath()) != null))
					.filter(d -> !query.hasStartAt() || afterStart(orderValues(d, orders), query.getStartAt(), orders))
					.sorted(order).skip(query.getOffset())
					.limit(query.hasLimit() ? query.getLimit().getValue() : Long.MAX_VALUE)
					.collect(Collectors.toList());
			Timestamp readTime = now();
			Consumer<Document.Builder> project = d -> {
			};
			if (query.hasSelect()) {
				List<String> fields = query.getSelect().getFieldsList().stream()
						.map(StructuredQuery.FieldReference::getFieldPath).collect(Collectors.toList());
				// Only top-level fields named exactly are kept. A dotted path such as a.b drops
				// the whole field a, which Firestore would keep holding just b.
				project = d -> d.getFieldsMap().keySet().stream().filter(f -> !fields.contains(f))
						.collect(Collectors.toList()).forEach(d::removeFields);
			}
			for (Document document : found) {
				Document.Builder projected = document.toBuilder();
				project.accept(projected);
				out.onNext(RunQueryResponse.newBuilder().setDocument(projected).setReadTime(readTime).build());
			}
			if (found.isEmpty()) {
				out.onNext(RunQueryResponse.newBuilder().setReadTime(readTime).build());
			}
			out.onCompleted();
		} catch (RuntimeException e) {
			out.onError(e instanceof io.grpc.StatusRuntimeException ? e : Status.INTERNAL.withDescription(e.toString()).asRuntimeException());
		}
	}

	private boolean matches(Document document, StructuredQuery.Filter filter) {
		if (filter.hasCompositeFilter()) {
			if (filter.getCompositeFilter().getOp() != StructuredQuery.CompositeFilter.Operator.AND) {
				// OR composites fail here as UNIMPLEMENTED, though Firestore answers them.
				throw Status.UNIMPLEMENTED.withDescription("only AND composite filters").asRuntimeException();
			}
			return filter.getCompositeFilter().getFiltersList().stream().allMatch(f -> matches(document, f));
		}
		StructuredQuery.FieldFilter fieldFilter = filter.getFieldFilter();
		// A unary filter such as IS_NULL arrives here as an empty field filter whose path finds no
		// value, so it matches nothing, unlike Firestore.
		Value value = field(document, fieldFilter.getField().getFieldPath());
		Value wanted = fieldFilter.getValue();
		if (value == null) {
			return false;
		}
		switch (fieldFilter.getOp()) {
		case EQUAL:
			return compare(value, wanted) == 0;
		case ARRAY_CONTAINS:
			return value.hasArrayValue() && value.getArrayValue().getValuesList().stream().anyMatch(v -> compare(v, wanted) == 0);
		case LESS_THAN:
			return typeOrder(value) == typeOrder(wanted) && compare(value, wanted) < 0;
		case LESS_THAN_OR_EQUAL:
			return typeOrder(value) == typeOrder(wanted) && compare(value, wanted) <= 0;
		case GREATER_THAN:
			return typeOrder(value) == typeOrder(wanted) && compare(value, wanted) > 0;
		case GREATER_THAN_OR_EQUAL:
			return typeOrder(value) == typeOrder(wanted) && compare(value, wanted) >= 0;
		default:
			// NOT_EQUAL, IN, NOT_IN and ARRAY_CONTAINS_ANY fail here as UNIMPLEMENTED, while
			// Firestore answers them.
			throw Status.UNIMPLEMENTED.withDescription("operator " + fieldFilter.getOp()).asRuntimeException();
		}
	}

	/** The value at a dotted field path; __name__ is the document's own name. */
	private static Value field(Document document, String path) {
		if (path.equals("__name__")) {
			return Value.newBuilder().setReferenceValue(document.getName()).build();
		}
		Map<String, Value> fields = document.getFieldsMap();
		Value value = null;
		for (String part : path.split("\\.")) {
			value = fields == null ? null : fields.get(part.replace("`", ""));
			fields = value != null && value.hasMapValue() ? value.getMapValue().getFieldsMap() : null;
		}
		return value;
	}

	private static List<Value> orderValues(Document document, List<StructuredQuery.Order> orders) {
		return orders.stream().map(o -> field(document, o.getField().getFieldPath())).collect(Collectors.toList());
	}

	private static int compare(List<Value> a, List<Value> b, List<StructuredQuery.Order> orders) {
		for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
			int result = compare(a.get(i), b.get(i));
			if (result != 0) {
				return orders.get(i).getDirection() == StructuredQuery.Direction.DESCENDING ? -result : result;
			}
		}
		return 0;
	}

	/** A start_at cursor names the first order values; before=false starts just after them. */
	private static boolean afterStart(List<Value> values, Cursor start, List<StructuredQuery.Order> orders) {
		int result = compare(values, start.getValuesList(), orders);
		return result > 0 || (result == 0 && start.getBefore());
	}

	/** Firestore's order of value types: null, boolean, number, timestamp, string, bytes, reference, ... */
	private static int typeOrder(Value value) {
		switch (value.getValueTypeCase()) {
		case NULL_VALUE:
			return 0;
		case BOOLEAN_VALUE:
			return 1;
		case INTEGER_VALUE:
		case DOUBLE_VALUE:
			return 2;
		case TIMESTAMP_VALUE:
			return 3;
		case STRING_VALUE:
			return 4;
		case BYTES_VALUE:
			return 5;
		case REFERENCE_VALUE:
			return 6;
		case GEO_POINT_VALUE:
			return 7;
		case ARRAY_VALUE:
			return 8;
		default:
			return 9;
		}
	}

	private static int compare(Value a, Value b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		int types = Integer.compare(typeOrder(a), typeOrder(b));
		if (types != 0) {
			return types;
		}
		switch (a.getValueTypeCase()) {
		case BOOLEAN_VALUE:
			return Boolean.compare(a.getBooleanValue(), b.getBooleanValue());
		case INTEGER_VALUE:
		case DOUBLE_VALUE:
			return Double.compare(number(a), number(b));
		case TIMESTAMP_VALUE:
			return Comparator.comparingLong(Timestamp::getSeconds).thenComparingInt(Timestamp::getNanos)
					.compare(a.getTimestampValue(), b.getTimestampValue());
		case STRING_VALUE:
			return a.getStringValue().compareTo(b.getStringValue());
		case REFERENCE_VALUE:
			return a.getReferenceValue().compareTo(b.getReferenceValue());
		case ARRAY_VALUE:
			List<Value> left = a.getArrayValue().getValuesList();
			List<Value> right = b.getArrayValue().getValuesList();
			for (int i = 0; i < Math.min(left.size(), right.size()); i++) {
				int result = compare(left.get(i), right.get(i));
				if (result != 0) {
					return result;
				}
			}
			return Integer.compare(left.size(), right.size());
		default:
			return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
		}
	}

	private static double number(Value value) {
		return value.hasIntegerValue() ? value.getIntegerValue() : value.getDoubleValue();
	}
}
