/*
 * Builds Pager objects that run GlobalSearchInteractor queries, each with a supplier that builds
 * criteria lazily, an optional result filter and a tag. Four shared pagers are created as static
 * fields when the class initialises and are handed out by getters; refreshAll calls cleanup on
 * each of them. Callers can also create new pagers with their own RequestTransformer, which
 * receives the base criteria and returns the criteria to use, as FileListFragment does for its
 * created-by-me and created-by-others lists.
 */
package app.overview.adapter;

import app.meet3.GlobalSearchInteractor;
import app.meet3.ItemSearchService;

public final class RepoFactory {

	/**
	 * Called each time a pager's supplier runs, with freshly built base criteria.
	 */
	public interface RequestTransformer {
		ItemSearchService.AggregatedCriteria transform(ItemSearchService.AggregatedCriteria source);
	}

	/**
	 * These static fields are initialised in declaration order during class initialisation. Every
	 * caller of a getter shares the same instance, so cleanup on one of them affects all its
	 * users.
	 */
	private static final Pager fileRepo =
			createFileRepo(RepoFactory::fileFilter, "FileRepo");

	private static final Pager pendingRepo =
			createPendingRepo(RepoFactory::pendingFilter, "PendingActionsRepo");

	private static final Pager yourTurnRepo =
			createYourTurnRepo(RepoFactory::yourTurnFilter, "YourTurnActionsRepo");

	private static final Pager completedESignRepo =
			createCompletedESignRepo(RepoFactory::completedESignFilter, "CompletedESignRepo");

	static Pager getFileRepo() {
		return fileRepo;
	}

	public static Pager getPendingRepo() {
		return pendingRepo;
	}

	public static Pager getYourTurnRepo() {
		return yourTurnRepo;
	}

	public static Pager getCompletedESignRepo() {
		return completedESignRepo;
	}

	/**
	 * The supplier rebuilds forFiles criteria on every call before transforming them, and results
	 * go through DeletedFileFilter.
	 */
	static Pager createFileRepo(
			RequestTransformer transformer,
			String tag
	) {
		return new Pager(
				new GlobalSearchInteractor(),
				() -> applyDefaultFilter(transformer),
				new DeletedFileFilter(),
				tag
		);
	}

	/**
	 * The ten pending category keys are joined with commas once per pager and captured by the
	 * supplier, which reads them with toString on each call; results go through ESignFilter.
	 */
	static Pager createPendingRepo(
			RequestTransformer transformer,
			String tag
	) {
		StringBuffer filter = new StringBuffer()
				.append("transaction_pending")
				.append(",")
				.append("approval_pending")
				.append(",")
				.append("acknowledge_pending")
				.append(",")
				.append("file_request_pending")
				.append(",")
				.append("meet_request_pending")
				.append(",")
				.append("form_request_pending")
				.append(",")
				.append("esign_pending")
				.append(",")
				.append("todo_pending")
				.append(",")
				.append("docusign_pending")
				.append(",")
				.append("integration_pending");

		return new Pager(
				new GlobalSearchInteractor(),
				() -> applyPendingFilter(transformer, filter),
				new ESignFilter(),
				tag
		);
	}

	/**
	 * Built like createPendingRepo, with my-turn keys in place of pending ones.
	 */
	static Pager createYourTurnRepo(
			RequestTransformer transformer,
			String tag
	) {
		StringBuffer filter = new StringBuffer()
				.append("transaction_my_turn")
				.append(",")
				.append("approval_my_turn")
				.append(",")
				.append("acknowledge_my_turn")
				.append(",")
				.append("file_request_my_turn")
				.append(",")
				.append("meet_request_my_turn")
				.append(",")
				.append("form_request_my_turn")
				.append(",")
				.append("esign_my_turn")
				.append(",")
				.append("todo_my_turn")
				.append(",")
				.append("docusign_my_turn")
				.append(",")
				.append("integration_my_turn");

		return new Pager(
				new GlobalSearchInteractor(),
				() -> applyYourTurnFilter(transformer, filter),
				new ESignFilter(),
				tag
		);
	}

	/**
	 * Uses create instead of forCategory and passes no result filter.
	 */
	public static Pager createCompletedESignRepo(
			RequestTransformer transformer,
			String tag
	) {
		StringBuffer filter = new StringBuffer()
				.append("transaction_completed")
				.append(",")
				.append("approval_completed")
				.append(",")
				.append("acknowledge_completed")
				.append(",")
				.append("file_request_completed")
				.append(",")
				.append("meet_request_completed")
				.append(",")
				.append("form_request_completed")
				.append(",")
				.append("esign_completed")
				.append(",")
				.append("todo_completed")
				.append(",")
				.append("docusign_completed")
				.append(",")
				.append("integration_completed")
				.append(",");
		return new Pager(
				new GlobalSearchInteractor(),
				() -> applyCompletedFilter(transformer, filter),
				null,
				tag
		);
	}

	/**
	 * Passes the caller's filter string through forCategory and filters results with ESignFilter.
	 */
	public static Pager createFilteredRepo(String filters, RequestTransformer transformer, String tag) {
		return new Pager(
				new GlobalSearchInteractor(),
				() -> applyStringFilter(transformer, filters),
				new ESignFilter(),
				tag
		);
	}

	/**
	 * Passes the caller's filter string through create, with no result filter.
	 */
	public static Pager createNamedRepo(String filters, RequestTransformer transformer, String tag) {
		return new Pager(
				new GlobalSearchInteractor(),
				() -> applyNamedFilter(transformer, filters),
				null,
				tag
		);
	}

	/**
	 * These four transformers return the criteria unchanged, so the shared pagers query exactly
	 * the base criteria.
	 */
	private static ItemSearchService.AggregatedCriteria pendingFilter(ItemSearchService.AggregatedCriteria source) {
		return source;
	}

	private static ItemSearchService.AggregatedCriteria yourTurnFilter(ItemSearchService.AggregatedCriteria source) {
		return source;
	}

	private static ItemSearchService.AggregatedCriteria completedESignFilter(ItemSearchService.AggregatedCriteria source) {
		return source;
	}

	private static ItemSearchService.AggregatedCriteria fileFilter(ItemSearchService.AggregatedCriteria source) {
		return source;
	}

	/**
	 * Covers only the four shared pagers; pagers made by the create methods are not cleaned up
	 * here.
	 */
	static void refreshAll() {
		fileRepo.cleanup();
		pendingRepo.cleanup();
		yourTurnRepo.cleanup();
		completedESignRepo.cleanup();
	}

	/**
	 * These helpers build the base criteria and apply the transformer; the StringBuffer variants
	 * convert the captured buffer with toString on every call.
	 */
	private static ItemSearchService.AggregatedCriteria applyDefaultFilter(RequestTransformer transformer) {
		return transformer.transform(ItemSearchService.AggregatedCriteria.forFiles());
	}

	private static ItemSearchService.AggregatedCriteria applyPendingFilter(RequestTransformer transformer, StringBuffer filter) {
		return transformer.transform(ItemSearchService.AggregatedCriteria.forCategory(filter.toString()));
	}

	private static ItemSearchService.AggregatedCriteria applyYourTurnFilter(RequestTransformer transformer, StringBuffer filter) {
		return transformer.transform(ItemSearchService.AggregatedCriteria.forCategory(filter.toString()));
	}

	private static ItemSearchService.AggregatedCriteria applyCompletedFilter(RequestTransformer transformer, StringBuffer filter) {
		return transformer.transform(ItemSearchService.AggregatedCriteria.create(filter.toString()));
	}

	private static ItemSearchService.AggregatedCriteria applyStringFilter(RequestTransformer transformer, String filter) {
		return transformer.transform(ItemSearchService.AggregatedCriteria.forCategory(filter));
	}

	private static ItemSearchService.AggregatedCriteria applyNamedFilter(RequestTransformer transformer, String filter) {
		return transformer.transform(ItemSearchService.AggregatedCriteria.create(filter));
	}
}
