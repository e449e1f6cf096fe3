package nativeplatform;

/** Companion of MainActivity; it holds nothing. */
public final class MainCompanion {
}
