package nova.migrate.xmile.schema;

/**
 * Has no fields, so any element bound to it keeps no data.
 */
public final class ReservedElement {

}
