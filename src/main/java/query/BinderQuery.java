package query;

/**
 * Whom a request is about: the users, emails and groups that invites and lookups name.
 */
public class BinderQuery {
}
