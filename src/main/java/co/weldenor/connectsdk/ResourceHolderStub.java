/*
 * Declares an empty final class with no fields, methods or declared constructor.
 */
package co.weldenor.connectsdk;

public final class ResourceHolderStub {
}
