/*
 * Declares an empty package-private final class with no members.
 */
package alvivik.novaolauto;

final class EmptyHolder {

}
