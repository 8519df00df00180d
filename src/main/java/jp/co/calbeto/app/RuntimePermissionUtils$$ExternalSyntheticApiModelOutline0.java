/*
 * Declares an empty final class in the app package, with no fields or methods.
 */
package jp.co.calbeto.app;

public final class RuntimePermissionUtils$$ExternalSyntheticApiModelOutline0 {
}
